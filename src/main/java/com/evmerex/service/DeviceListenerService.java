/*
 * Registers a device notification handler with the device library from a background thread, using
 * one shared instance. startService starts or restarts that thread, and stopService interrupts it
 * and waits for it to end; run reads the handler field when it runs, so the handler should be set
 * before starting.
 */
package com.evmerex.service;

import com.evmerex.jna.idevice.DeviceLibraryRegistry;
import com.evmerex.jna.idevice.IDeviceLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.sun.jna.Platform;

import java.util.logging.Logger;

public class DeviceListenerService implements Runnable {
	
	private static Logger log = Logger.getLogger("TinyUmbrella");
	/**
	 * Created when the class loads, so the constructor's first thread is already in the NEW state.
	 */
	private static DeviceListenerService _instance = new DeviceListenerService();
	private Thread runner;
		
	private IDeviceNotificationHandler handler;
	
	private DeviceListenerService() {
		init();
	}
	
	public static DeviceListenerService getInstance() {
		return _instance;
	}

	public void setNotificationHandler(IDeviceNotificationHandler handler) {
		this.handler = handler;
	}
	
	private void init() {		
		runner = new Thread(this);		
	}
	
	public void startService() {
		// A Thread cannot be started twice, so one that has started is stopped and replaced by a
		// new one.
		if(runner.getState() != Thread.State.NEW) {
			stopService();
			runner = new Thread(this);
		}		
		runner.start();
	}

	public void stopService() {
		try {
			runner.interrupt();
			// Waits at most 6000 ms, so stopService returns even if the thread has not ended.
			try { runner.join(6000); } catch(Exception ignored) {}			
		} catch(Exception ignored) { }
	}
	
	@Override
	public void run() {		
		IDeviceLibrary lib = DeviceLibraryRegistry.getDeviceLibrary();
		lib.addNotificationHandler(handler);	
		
		// On Linux the thread is kept alive until interrupted
		while(!Thread.interrupted() && Platform.isLinux()) {
			try {
				Thread.sleep(5000);
			} catch(InterruptedException stopped) {
				// An interrupt during sleep throws and clears the flag, so break is what ends the
				// thread.
				break;
			}
		}
	}
	
}
