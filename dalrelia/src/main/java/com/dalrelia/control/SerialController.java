/*
 * Configures the USB serial port for 9600 baud 8N1 with a data listener attached; open and close
 * act only when the port isn't already in that state.
 */
package com.dalrelia.control;

import com.fazecast.jSerialComm.SerialPort;

public class SerialController {

	private SerialPort serial;
	
	public SerialController() {
		serial = SerialPort.getCommPort("/dev/ttyUSB0");
		serial.setBaudRate(9600);
		serial.setNumDataBits(8);
		serial.setNumStopBits(SerialPort.ONE_STOP_BIT);
		serial.setParity(SerialPort.NO_PARITY);
		serial.addDataListener(new SerialListener());
	}
	
	public void open() {
		if(!serial.isOpen()) serial.openPort();
	}
	
	public void close() {
		if(serial.isOpen()) serial.closePort();
	}

}
