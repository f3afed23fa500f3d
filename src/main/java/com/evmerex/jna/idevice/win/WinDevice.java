/*
 * Normal-mode device that forwards recovery entry, buffer access and release to the wrapped native
 * handle.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.cf.CFDictionary;
import com.evmerex.jna.cf.CFType;
import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.util.plist.PList;

import java.nio.ByteBuffer;

public class WinDevice implements IDevice
{
	private MDLibrary.am_device dev;
	
	public WinDevice( MDLibrary.am_device dev )
	{
		this.dev = dev;
	}
	
	public boolean enterRecovery()
	{
		return dev.enterRecovery();
	}
	
	public PList getDeviceInfo()
	{
		// The value fetched with a null key is read as a CF dictionary and converted into a PList.
		CFType ddata = dev.getValue( null );
		CFDictionary dict = new CFDictionary( ddata.getPointer() );
		return dict.toPlist();
	}
	
	public void releaseDevice()
	{
		MDLibrary.INSTANCE.AMDeviceRelease( dev );
	}

	public ByteBuffer getBuffer()
	{
		return dev.getBuffer();
	}
}
