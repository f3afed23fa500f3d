/*
 * Wraps a native device handle and a lockdown client on Linux, turning lockdown queries into PList
 * objects. getDeviceInfo asks the client for its values, serializes the native plist to XML,
 * copies that XML into a Java string, frees both native allocations and then parses the string.
 * enterRecovery sends the recovery request through the same client. releaseDevice frees only the
 * device handle, and getBuffer returns an empty buffer.
 */
package com.evmerex.jna.idevice.linux;

import com.evmerex.jna.cf.LinPropertyList;
import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.md.LinMDLibrary;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.logging.Logger;

public class LinuxDevice implements IDevice
{
	private Logger log = Logger.getLogger( "LinuxDeviceLibrary" );
	private LinMDLibrary.idevice_int device;
	private LinMDLibrary.lockdownd_client_int client;
	
	public LinuxDevice( LinMDLibrary.idevice_int dev, LinMDLibrary.lockdownd_client_int client )
	{
		this.device = dev;
		this.client = client;
	}
	
	public void releaseDevice()
	{
		LinMDLibrary.INSTANCE.idevice_free( device );
	}
	public PList getDeviceInfo()
	{
		LinPropertyList.pplist_t pplist = new LinPropertyList.pplist_t();
		try
		{
			// A null domain and a null key request the whole value dictionary. A nonzero status
			// means the query failed, so null is returned and nothing is parsed.
			if( LinMDLibrary.INSTANCE.lockdownd_get_value( client, null, null, pplist ) != 0 )
			{
				log.severe( "ERROR: get value..." );
				return null;
			}
			
			PointerByReference pxml = new PointerByReference();
			
			LinPropertyList.INSTANCE.plist_to_xml( pplist.getPList(), pxml, IntBuffer.allocate( 1024768 ) );
			
			String splist = pxml.getValue().getString( 0 );
			// The native XML is freed only after getString has copied it into a Java string.
			Native.free( Pointer.nativeValue( pxml.getValue() ) );
			LinPropertyList.INSTANCE.plist_free( pplist.getPList() );
			return splist == null ? null : JPListUtil.buildPList( splist );
		}
		catch( Exception e )
		{
			// The native plist is freed when reading it fails as well.
			LinPropertyList.INSTANCE.plist_free( pplist.getPList() );
			return null;
		}
	}
	
	/**
	 * A nonzero result or any exception from the native call is reported as false.
	 */
	public boolean enterRecovery()
	{
		try
		{			
			return LinMDLibrary.INSTANCE.lockdownd_enter_recovery( client ) == 0;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	@Override
	public ByteBuffer getBuffer() {
		return ByteBuffer.wrap( new byte[ 0 ] );
	}

	
}
