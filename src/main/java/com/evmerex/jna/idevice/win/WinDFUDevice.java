/*
 * Exposes a DFU-mode device by forwarding the buffer and ECID queries straight to the wrapped
 * native recovery handle, with no error handling or caching.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.idevice.IDfuDevice;
import com.evmerex.jna.md.MDLibrary;

import java.nio.ByteBuffer;

public class WinDFUDevice implements IDfuDevice
{
	private MDLibrary.am_recovery_device device;
	
	public WinDFUDevice( MDLibrary.am_recovery_device dev )
	{
		this.device = dev;
	}
	
	public ByteBuffer getBuffer()
	{
		return (device.getBuffer());
	}

	public long getECID()
	{
		return device.getECID();
	}
}
