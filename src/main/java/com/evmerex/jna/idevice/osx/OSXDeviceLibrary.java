/*
 * Adapts the Windows device library to macOS by swapping in its own recovery and DFU callbacks and
 * by overriding the connection callback. Registration goes through the inherited subscriptions.
 * After that, the calling thread runs the Core Foundation run loop, which delivers the native
 * notifications into invoke and into the inner callbacks. All of these share the inherited devices
 * map. Each entry is keyed by the native handle's hash, and the same hash is used to remove it on
 * disconnect.
 */
package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.cf.CFLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.evmerex.jna.idevice.win.WinDeviceLibrary;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.util.plist.PList;
import com.sun.jna.Pointer;

import java.util.logging.Logger;

public class OSXDeviceLibrary extends WinDeviceLibrary
{
	public OSXDeviceLibrary()
	{
		// These assignments run after the superclass constructor, so the macOS callbacks replace
		// the Windows ones before addNotificationHandler passes them to the native registration.
		log = Logger.getLogger( "OSXDeviceLibrary" );
		dfuConnect = new OSXDfuDeviceConnectedCallback();
		recoveryConnect = new OSXRecoveryDeviceConnectedCallback();
		dfuDisconnect = new OSXDfuDeviceDisconnectedCallback();
		recoveryDisconnect = new OSXRecoveryDeviceDisconnectedCallback();
	}
	
	public void addNotificationHandler( IDeviceNotificationHandler callback )
	{
		//add the callback(s) from superclass and enter run loop forever
		super.addNotificationHandler( callback );
		
		// CFRunLoopRun blocks the calling thread while it dispatches notifications, so this method
		// does not return while the loop keeps running.
		CFLibrary.INSTANCE.CFRunLoopRun();
	}

	@Override
	public void invoke(MDLibrary.am_device_notification_callback_info info, Pointer arg) {
		//1 = connected, 2 = disconnected, 3 = unsubscribed
		if( info.msg == 1 )
		{
			if( handleConnect( info.dev ) )
			{
				OSXDevice device = new OSXDevice( info.dev );
				PList deviceInfo = device.getDeviceInfo();
				// Unlike the Windows path, the activation info is added to the stored dictionary,
				// so the handler and the device history both see it.
				deviceInfo.put( "ActivationInfo", info.dev.getActivationInfo().toDictionaryElement() );
				devices.put( info.dev.hashCode(), deviceInfo );
				deviceHistory.updateDevice( deviceInfo.get( "UniqueDeviceID" ).asString(), deviceInfo );
				handler.onDeviceConnected( device, devices.get( info.dev.hashCode() ) );
			}
		}
		else if( info.msg == 2 || info.msg == 3 )
		{
			//remove device
			PList deviceInfo = devices.remove( info.dev.hashCode() );
			// A disconnected device still gets a wrapper here, whereas the Windows path passes
			// null.
			OSXDevice odevice = new OSXDevice( info.dev );
			handler.onDeviceDisconnected(  odevice, deviceInfo );
		}
	}
	
	private class OSXRecoveryDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		//store a phoney dictionary because there's not an official device dictionary for this one
    		devices.put( rdev.hashCode(), new PList() );
    		
    		handler.onRecoveryDeviceConnected( new OSXRecoveryDevice( rdev ) );
    	}
    }
	private class OSXRecoveryDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		//remove device
    		devices.remove( rdev.hashCode() );
    		
    		handler.onRecoveryDeviceDisconnected( new OSXRecoveryDevice( rdev ) );
    	}
    }
	/**
	 * Unlike the Windows DFU callbacks, the macOS ones also track DFU devices in the map, each
	 * with an empty dictionary.
	 */
	private class OSXDfuDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		//store a phoney dictionary because there's not an official device dictionary for this one
    		devices.put( rdev.hashCode(), new PList() );
    		
    		handler.onDFUDeviceConnected( new OSXDFUDevice( rdev ) );
    	}
    }
	private class OSXDfuDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		//remove device
    		devices.remove( rdev.hashCode() );
    		
    		handler.onDFUDeviceDisconnected( new OSXDFUDevice( rdev ) );
    	}
    }
}
