/*
 * Answers recovery-mode queries by calling native recovery functions on the wrapped handle. Most
 * failures are mapped to fallback values, so callers get a result instead of an exception.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.cf.CFString;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.jna.md.MDLibrary;

import java.nio.ByteBuffer;

public class WinRecoveryDevice implements IRecoveryDevice
{
	private MDLibrary.am_recovery_device device;
	
	public WinRecoveryDevice( MDLibrary.am_recovery_device device )
	{
		this.device = device;
	}

	public boolean exitRecovery()
	{
		// Both a null handle and a nonzero native status yield false.
		return ( device != null && device.exitRecovery() == 0 );
	}
	
	public void reboot()
	{
		if( device != null )
			device.reboot();
	}
	
	public String getSerialNumber()
	{
		CFString sNum = MDLibrary.INSTANCE.AMRecoveryModeDeviceCopySerialNumber( device );
		// A null serial from the native call becomes an empty string, so toString shows an empty
		// suffix rather than null.
		return sNum == null ? "" : sNum.getString();
	}
	public String getIMEI()
	{
		try
		{
			CFString imei = MDLibrary.INSTANCE.AMRecoveryModeDeviceCopyIMEI( device );
			// Any exception, including the one thrown when the native call returns null, yields an
			// empty string.
			return imei.getString();
		}
		catch( Exception e )
		{
			return "";
		}
	}
	public int getProductType()
	{
		try
		{
			// An exception from the native call yields -1, as in the other integer getters and in
			// getECID.
			return MDLibrary.INSTANCE.AMRecoveryModeDeviceGetProductType( device );
		}
		catch( Exception e )
		{
			return -1;
		}
	}
	public int getProductID()
	{
		try
		{
			return MDLibrary.INSTANCE.AMRecoveryModeDeviceGetProductID( device );
		}
		catch( Exception e )
		{
			return -1;
		}
	}
	public int getSoftwareBuildVersion()
	{
		try
		{
			return MDLibrary.INSTANCE.AMRecoveryModeGetSoftwareBuildVersion( device );
		}
		catch( Exception e )
		{
			return -1;
		}
	}
	public String toString()
	{
		return "iDevice:" + getSerialNumber();
	}

	public ByteBuffer getBuffer()
	{
		return device.getBuffer();
	}
	public long getECID()
	{
		try
		{
			return device.getECID();
		}
		catch( Exception e )
		{
			return -1;
		}
	}
}
