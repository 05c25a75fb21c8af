package com.dalrelia.control;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dalrelia.Log;

public class SerialListener implements SerialPortDataListener {

	/**
	 * 26 bytes, so Presenter's reads at offsets 6 to 21 stay in range.
	 */
	private static byte[] buffer = new byte[26];
	public static final SerialListener serialListener = new SerialListener();
	
	@Override
	public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }

	@Override
	public void serialEvent(SerialPortEvent event) {
		// busy-wait until at least 24 bytes of the packet have arrived
	    while(event.getSerialPort().bytesAvailable() < 24);
		
		SerialPort serial = event.getSerialPort();
		int numBytes = serial.bytesAvailable();
		// One frame at a time: further frames stay queued for the next event.
		synchronized (SerialListener.class) { serial.readBytes(buffer, Math.min(numBytes, 24)); }
		
		Log.log(new String(buffer));
		
		// Packets must start with 0x02. Others are logged and do not wake Presenter.
		if(buffer[0] != 0x02) { Log.log("Invalid start byte: "+buffer[0]); return; }
		
		// The flag is set before notifyAll, so a Presenter that is not waiting still sees it on
		// its next pass.
		Presenter.dataAvailable.set(true);
		synchronized (serialListener) {
			serialListener.notifyAll();
		}
		
	}
	
	/**
	 * A copy, so a frame read meanwhile can't change it.
	 */
	public static synchronized byte[] getBuffer() {
		return buffer.clone();
	}

}
