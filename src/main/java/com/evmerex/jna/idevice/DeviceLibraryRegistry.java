/*
 * Chooses the device library for the running platform using JNA's Platform checks, builds it on
 * the first call and returns that cached instance afterwards. The method is synchronized, so
 * concurrent first calls cannot build two instances.
 */
package com.evmerex.jna.idevice;

import com.evmerex.jna.idevice.linux.LinuxDeviceLibrary;
import com.evmerex.jna.idevice.osx.OSXDeviceLibrary;
import com.evmerex.jna.idevice.win.WinDeviceLibrary;
import com.sun.jna.Platform;

public abstract class DeviceLibraryRegistry
{
	private static IDeviceLibrary WINDOWS,LINUX,OSX;
	
	public synchronized static IDeviceLibrary getDeviceLibrary()
	{
		if( Platform.isWindows() )
		{
			if( WINDOWS == null )
				return WINDOWS = new WinDeviceLibrary();
			else
				return WINDOWS;
		}
		else if( Platform.isMac() )
		{
			if( OSX == null )
				return OSX = new OSXDeviceLibrary();
			else
				return OSX;
		}
		else if( Platform.isLinux() )
		{
			if( LINUX == null )
				return LINUX = new LinuxDeviceLibrary();
			else
				return LINUX;
		}
		// Platforms other than Windows, macOS and Linux get null.
		return null;
	}
}
