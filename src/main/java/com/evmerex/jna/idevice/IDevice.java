/*
 * Operations a caller can run on a device connected in normal mode.
 */
package com.evmerex.jna.idevice;

import com.evmerex.util.plist.PList;

import java.nio.ByteBuffer;

public interface IDevice
{
	boolean enterRecovery();
	PList getDeviceInfo();
	void releaseDevice();
	ByteBuffer getBuffer();
}
