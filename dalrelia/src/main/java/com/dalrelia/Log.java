/*
 * Appends one timestamped line per call to a fixed file, creating it if absent; if the file can't
 * be opened, the error goes to standard output and the text is dropped.
 */
package com.dalrelia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Log {
	
	private static final String logFilePath = "/home/pi/log.log";
	
	public static void log(Object text) {
		File logFile = new File(logFilePath);
		PrintWriter out = null;
		
		if(!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
		} catch (IOException e) {
			System.out.println(e);
		}
		
		if(out == null) return;
		
		out.println(new Date(System.currentTimeMillis()).toString() + ": "+ text + ";");
		out.close();
	}
	
	public static void hexLog(byte[] buffer) {
		String buf = "";
		// Bytes {0x02, 0x0A} become "02 0A ", with a trailing space.
		for(byte b : buffer) buf += String.format("%02X ", b);
		Log.log(buf);
	}
}
