/*
 * Reads settings, opens the serial port and starts the presenter thread with the configured
 * product file and timeout, defaulting to 10000 ms and a standard path. A shutdown hook closes the
 * port and both browser windows.
 */
package com.dalrelia;

import com.dalrelia.control.Presenter;
import com.dalrelia.control.SerialController;

import java.util.Properties;

public class Main {
	
	private static SerialController serialController;
	private static String standardPath = "/home/pi/products.csv";
	
	private static void setup() {
		Properties properties = FileIO.openProperties("/home/pi/prod_pres_config.properties");
		serialController = new SerialController();
		serialController.open();
		Presenter presenter = new Presenter(properties.getProperty("path", standardPath),
											Integer.parseInt(properties.getProperty("timeout", "10000")));
		presenter.setName("PresenterThread");
		presenter.start();
	}

	public static void main(String[] args) {
		Log.log("Starting...");
		setup();
		
		Runtime.getRuntime()
			   .addShutdownHook(new Thread()
			   {
				   public void run() 
				   {
					   serialController.close();
					   Presenter.closeResource();
					   Presenter.closeDefault();
				   }
			   });
		
		try {
			// Joining itself blocks until interrupted, keeping the process alive.
			Thread.currentThread().join();
	    } catch (InterruptedException e) {
	    	Log.log(e);
	    }
	}

}
