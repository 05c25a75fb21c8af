package com.dalrelia.control;

import com.dalrelia.FileIO;
import com.dalrelia.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the display loop. All state is static and shared with SerialListener through dataAvailable
 * and its monitor.
 */
public class Presenter extends Thread {

	private static int timeout = 10000;
	private static ProcessBuilder builder;
	private static Process process;		 // startet ressource
	private static Process defaultProcess; // startet defaultpfad
	
	/* present content */
	// COMMAND USED TO START CHROMIUM-BROWSER FULLSCREEN
	private static String[] cmd = {"chromium-browser",
							 	   "--start-fullscreen",
							 	   "--new-window",
							 	   ""};
	
	// COMMAND USED TO CLOSE THE ACTIVE WINDOW
	private static String[] killcmd = {"xdotool", "key", "Alt+F4"};

	/**
	 * The last slot of cmd holds the URL, and both open methods overwrite it before starting the
	 * browser.
	 */
	private static int urlPos = cmd.length-1;
	public static AtomicBoolean dataAvailable;
	private static String uid;
	
	private static HashMap<String, String> map;
	
	public Presenter(String path, int timeout) {
		Presenter.timeout = timeout;
		
		map = FileIO.open(path);
		// FileIO.open gives null if the file can't be read; the loop then runs with no pages.
		if(map == null) map = new HashMap<String, String>();
		
		/*
		 *  necessary for correct process setup in order to start
		 *  chrome browser on desktop and in fullscreen mode
		 */
		builder = new ProcessBuilder();
		
		Map<String, String> env = builder.environment();
		// Points the browser at the local X display.
		env.put("DISPLAY", ":0");
		builder.inheritIO();
				
		dataAvailable = new AtomicBoolean(false);
	}

	/**
	 * Presenting file from source.
	 * 
	 * @param source is filepath or url to presenting resource.
	 */
	public static void openResource(String source) {	
		cmd[urlPos] = source;
		builder.command(cmd);
		try {
			process = builder.start();
			Log.log("Process started: "+cmd[urlPos]);
		} catch (Exception e) {
			Log.log(e);
		}
	}
	
	/**
	 * Close presenting resource.
	 */
	public static void closeResource() {

		try {
			if(process != null) {
				// Sends Alt+F4 to the active window through xdotool before destroying the browser
				// process.
				builder.command(killcmd);
				builder.start();
				process.destroy();
			}
			
			if(process != null && process.isAlive()) {
				process.destroyForcibly();
			}
			
			Log.log("Process closed: "+cmd[urlPos]);
			process = null;
			
		} catch (Exception e) {
			Log.log(e);
		}
	}

	/**
	 * Start presenting default url.
	 */
	public static void openDefault() {
		// The "default" row of the CSV gives the page shown while no tag is present.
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
	
	/**
	 * Close presenting default url.
	 */
	public static void closeDefault() {
		try {
			if(defaultProcess != null) {
				builder.command(killcmd);
				builder.start();
				defaultProcess.destroy();
			}
			
			if(defaultProcess != null && defaultProcess.isAlive()) {
				defaultProcess.destroyForcibly();
			}
			
		} catch (Exception e) {
			Log.log(e);
		}
	}

	@Override
	public void run() {
		while(true) {
			if(!dataAvailable.get()) {
				// With no tag data, the default page is restarted whenever it is not running.
				if(defaultProcess == null || !defaultProcess.isAlive()) {
					openDefault();
				}
				if(process != null) {
					closeResource();
					uid = null;
				}
				
			}else {
				// Cleared so the next pass counts as idle unless a new packet arrives.
				dataAvailable.set(false);
				
				// parse uid from buffer
				byte[] buffer = SerialListener.getBuffer();
				// The UID starts at buffer offset 6, is at most 16 bytes and ends at '\r'. E.g.
				// '\r' at offset 14 gives i = 8 and an 8-character UID.
				byte[] uid_hex = new byte[16];
				int i;
				for (i = 0; i < 16; i++)
			        if (buffer[i+6] == '\r')
			            break;
				System.arraycopy(buffer, 6, uid_hex, 0, 16);
				String uid_str = new String(uid_hex, 0, i);
				
				Log.log("UID: "+uid_str);
	
				// get filepath
				if(!uid_str.equals(uid) && map.containsKey(uid_str)) {
					if(process != null) closeResource();
					openResource(map.get(uid_str));
					uid = uid_str;
				}
			}

			try {
				// thread wont end if interrupted
				synchronized (SerialListener.serialListener) {
					// Wakes on notifyAll from SerialListener or after timeout ms. A timeout
					// without data closes the resource and shows the default page.
					SerialListener.serialListener.wait(timeout);
				}
			} catch (InterruptedException e) {
				Log.log(e);
			}	
		}
	}
}
