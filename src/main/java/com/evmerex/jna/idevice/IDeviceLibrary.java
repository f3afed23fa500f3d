/*
 * Entry point for registering a handler that receives device connection events.
 */
package com.evmerex.jna.idevice;

public interface IDeviceLibrary
{
	public void addNotificationHandler( IDeviceNotificationHandler callback );
}
