/*
 * Returns one of three handlers built once at class load, chosen by JNA's platform check: Windows,
 * then Mac, else Linux.
 */
package com.evmerex.os;

import com.sun.jna.Platform;

public class UIHandlerManager {
	private static UIHandler linuxHandler; 
	private static UIHandler macHandler;
	private static UIHandler winHandler;
	
	static {
		try {
			linuxHandler = new UIHandlerLinux(); 
			winHandler = new UIHandlerWindows();
		
			// Built by reflection after the other two; an exception here leaves macHandler null.
			Class<?> clazz = Class.forName("com.evmerex.os.UIHandlerMac");
			macHandler = (UIHandler)clazz.newInstance();
		} catch (Exception e) {}
		
	}
	
	public static UIHandler getSystemUIHandler() {
		if (Platform.isWindows()) {
			return winHandler;
		} else if (Platform.isMac()) {
			return macHandler;
		} else {
			return linuxHandler;
		}
	}
}
