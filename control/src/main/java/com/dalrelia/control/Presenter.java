package com.dalrelia.control;

import com.dalrelia.FileIO;
import com.dalrelia.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background loop that shows the default page when no tag is present and switches the browser to
 * the page mapped to each new tag UID read from serial.
 */
public class Presenter extends Thread {

    private static int timeout = 10000;
    private static ProcessBuilder builder;
    private static Process process, defaultProcess;
    private static String[] cmd = {"chromium-browser", "--start-fullscreen", "--new-window", ""};
    private static String[] killcmd = {"xdotool", "key", "Alt+F4"};
    /**
     * Last slot of cmd is overwritten with the URL before each launch; the same array serves both
     * the default and the tag page.
     */
    private static int urlPos = cmd.length - 1;
    public static AtomicBoolean dataAvailable;
    private static String uid;
    private static HashMap<String, String> map;

    /**
     * The map from standardPath holds the page under "default" plus one page per tag UID.
     */
    public Presenter(String standardPath, int timeout) {
        Presenter.timeout = timeout;
        Presenter.map = FileIO.open(standardPath);
        // FileIO.open gives null if the file can't be read; the loop then runs with no pages.
        if (Presenter.map == null) Presenter.map = new HashMap<>();

        builder = new ProcessBuilder();

        //sets the display environment
        Map<String, String> env = builder.environment();
        // Points the browser at the local X display :0.
        env.put("DISPLAY", ":0");

        //sets the output of the console to the main console
        builder.inheritIO();

        Presenter.dataAvailable = new AtomicBoolean(false);

    }

    /**
     * The builder's command must be set here each time, because the close methods switch it to
     * killcmd.
     */
    public static void openResource(String source) {
        cmd[urlPos] = source;
        builder.command(cmd);
        try {
            process = builder.start();
            Log.log("Process started: " + cmd[urlPos]);
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public static void closeResource() {
        try {
            if (process != null) {
                // Sends Alt+F4 to close the browser window before the process itself is destroyed.
                builder.command(killcmd);
                builder.start();
                process.destroy();
            }
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }

            Log.log("Process closed: " + cmd[urlPos]);

            process = null;
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public static void openDefault() {
        cmd[urlPos] = map.get("default");
        builder.command(cmd);
        Log.log(cmd[urlPos]);
        try {
            defaultProcess = builder.start();
            BufferedReader error = new BufferedReader(new InputStreamReader(defaultProcess.getErrorStream()));
            String errorString = error.readLine();
            Log.log(errorString);
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public static void closeDefault() {
        try {
            if (defaultProcess != null) {
                builder.command(killcmd);
                builder.start();
                defaultProcess.destroy();
            }
            if (defaultProcess != null && defaultProcess.isAlive()) {
                defaultProcess.destroyForcibly();
            }

        } catch (Exception e) {
            Log.log(e);
        }
    }

    @Override
    public void run() {
        while (true) {
            if (!Presenter.dataAvailable.get()) {
                //no data could be read
                //check if process is still running and take
                //recovery actions
                if (defaultProcess == null || !defaultProcess.isAlive()) {
                    openDefault();

                }

                if (process != null) {
                    closeResource();
                    // Clearing uid lets the same tag start its page again when it is next read.
                    uid = null;
                }

            } else {

                //reset the available flag, so a frame read meanwhile is handled on the next pass
                Presenter.dataAvailable.set(false);

                //valid data is on the pipe
                //get buffer and extract uid
                byte[] buffer = SerialListener.getBuffer();

                byte[] uidBytes = new byte[16];
                int end;
                // Finds the UID length by scanning from offset 6 for a carriage return, up to 16
                // bytes; a CR at buffer[14] gives end = 8.
                for (end = 0; end < 16 && buffer[end + 6] != '\r'; end++);
                System.arraycopy(buffer, 6, uidBytes, 0, 16);

                String uidString = new String(uidBytes, 0, end);

                //checks if the value has changed
                Log.log("UID: " + uidString);
                // A repeated read of the same tag does not restart its page; unknown UIDs leave
                // the current page running.
                if (!uidString.equals(uid)) {
                    //uid has changed
                    //check if it exists in the map
                    if (Presenter.map.containsKey(uidString)) {

                        //If there is a presentation running it should be terminated
                        if (process != null) {
                            closeResource();
                        }
                        // and the corresponding presentation can be started
                        openResource(map.get(uidString));

                        uid = uidString;
                    }
                }

            }
            //wait for new serial data or until the timeout elapses
            try {
                synchronized (SerialListener.serialListener) {
                    // Wakes on notifyAll from the serial thread or after timeout ms; a wait with
                    // no new data then closes the tag page.
                    SerialListener.serialListener.wait(timeout);
                }
            } catch (InterruptedException e) {
                Log.log(e);
            }
        }
    }
}
