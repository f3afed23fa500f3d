/*
 * Callbacks a device library raises as devices in normal, recovery or DFU mode connect or
 * disconnect. Only the normal-mode pair also receives the device's property list, and its device
 * argument can be null on disconnect.
 */
package com.evmerex.jna.idevice;

import com.evmerex.util.plist.PList;

public interface IDeviceNotificationHandler
{
	public void onDeviceConnected( IDevice device, PList ddict );
	public void onDeviceDisconnected( IDevice device, PList ddict );
	public void onRecoveryDeviceConnected( IRecoveryDevice device );
	public void onRecoveryDeviceDisconnected( IRecoveryDevice device );
	public void onDFUDeviceConnected( IDfuDevice device );
	public void onDFUDeviceDisconnected( IDfuDevice device );
}
