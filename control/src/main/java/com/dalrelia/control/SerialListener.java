package com.dalrelia.control;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dalrelia.Log;

/**
 * Serial data listener that checks each frame's start byte and wakes the Presenter thread.
 */
public class SerialListener implements SerialPortDataListener {

    /**
     * Frame buffer that Presenter reads a copy of: start byte at [0], UID from offset 6.
     */
    private static byte[] buffer = new byte[26];
    public static final SerialListener serialListener = new SerialListener();

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {

        while (event.getSerialPort().bytesAvailable() < 24);

        //Read from serial
        SerialPort serial = event.getSerialPort();
        int n = serial.bytesAvailable();
        // One frame at a time: further frames stay queued for the next event.
        synchronized (SerialListener.class) {
            serial.readBytes(SerialListener.buffer, Math.min(n, 24));
        }
        
        Log.log(new String(SerialListener.buffer));
        //Check for start byte
        if (SerialListener.buffer[0] != 0x2) {
            Log.log("Invalid start byte: " + SerialListener.buffer[0]);
            return;
        }

        //Tell the other thread that data is available
        Presenter.dataAvailable.set(true);
        // Must lock the same object Presenter waits on.
        synchronized (serialListener) {
            serialListener.notifyAll();
        }
    }

    public static synchronized byte[] getBuffer() {
        return buffer.clone();
    }

}
