package com.evmerex.jna.idevice;

import com.evmerex.util.plist.PList;

/**
 * Every callback is a no-op, so a subclass overrides only the connect and disconnect events it
 * cares about.
 */
public abstract class DeviceNotificationAdapter implements IDeviceNotificationHandler
{
	@Override public void onDeviceConnected(IDevice device, PList deviceInfo) { }
	@Override public void onDeviceDisconnected(IDevice device, PList deviceInfo) { }
	@Override public void onRecoveryDeviceConnected(IRecoveryDevice recovery) { }
	@Override public void onRecoveryDeviceDisconnected(IRecoveryDevice recovery) { }
	@Override public void onDFUDeviceConnected(IDfuDevice dfu) { }
	@Override public void onDFUDeviceDisconnected(IDfuDevice dfu) { }
}
