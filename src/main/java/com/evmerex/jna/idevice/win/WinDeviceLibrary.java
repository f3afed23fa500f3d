/*
 * Bridges the native device notification services to an IDeviceNotificationHandler.
 * addNotificationHandler stores the handler and then subscribes twice: once for normal-mode
 * devices, which are delivered to invoke, and once for recovery and DFU devices, which go to four
 * inner callbacks. On connect, invoke opens a connection and a session and reads the device
 * dictionary. It stores that dictionary in the map and in the device history, then notifies the
 * handler. On disconnect, it removes the entry and passes it along. Recovery callbacks track
 * devices with empty dictionaries, while the DFU callbacks only notify.
 */
package com.evmerex.jna.idevice.win;

import com.evmerex.jna.idevice.IDeviceLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.evmerex.jna.md.MDLibrary;
import com.evmerex.service.DeviceHistoryService;
import com.evmerex.util.plist.PList;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class WinDeviceLibrary implements IDeviceLibrary, MDLibrary.am_device_notification_callback
{
	protected Logger log = Logger.getLogger( "WinDeviceLibrary" );
	protected IDeviceNotificationHandler handler;
	/**
	 * Per-device dictionaries keyed by the native handle's hashCode. The connect and disconnect
	 * callbacks must see equal hashes for a removal to find its entry.
	 */
	protected Map<Integer, PList> devices = new HashMap<Integer, PList>();
	protected DeviceHistoryService deviceHistory = DeviceHistoryService.getInstance();
	/**
	 * Subclasses may replace these in their constructors, because they are read only when
	 * addNotificationHandler registers them.
	 */
	protected MDLibrary.am_restore_device_notification_callback dfuConnect,recoveryConnect,dfuDisconnect,recoveryDisconnect;
	public WinDeviceLibrary()
	{
		dfuConnect = new WinDfuDeviceConnectedCallback();
		recoveryConnect = new WinRecoveryDeviceConnectedCallback();
		dfuDisconnect = new WinDfuDeviceDisconnectedCallback();
		recoveryDisconnect = new WinRecoveryDeviceDisconnectedCallback();
	}
	
	public void addNotificationHandler( IDeviceNotificationHandler callback )
	{
		// The handler is set first, so it is in place for any callback the subscriptions trigger.
		this.handler = callback;

		MDLibrary.am_device_notification.ByReference[] notif = new MDLibrary.am_device_notification.ByReference[ 1 ];
		// JNA writes each element of a structure array before the call, so the slot can't be null
		notif[ 0 ] = new MDLibrary.am_device_notification.ByReference();
		
		//Subscribe to all apple device notifications, based on MobileDevice
		MDLibrary.INSTANCE.AMDeviceNotificationSubscribe( this, 0, 0, 0, notif );		
		
		//when the notification is received, it will be propagated to the appropriate
		//method (onDeviceConnected for example)
		
		//subscribe to dfu and recovery notifications
		MDLibrary.INSTANCE.AMRestoreRegisterForDeviceNotifications( dfuConnect, recoveryConnect, 
				dfuDisconnect, recoveryDisconnect, 0, Pointer.NULL );
	}
	
	public void invoke(MDLibrary.am_device_notification_callback_info info, Pointer arg)
	{
		//1 = connected, 2 = disconnected, 3 = unsubscribed
		if( info.msg == 1 )
		{
			//connect and start a session
			if( handleConnect( info.dev ) )
			{
				WinDevice device = new WinDevice( info.dev );
				PList deviceInfo = device.getDeviceInfo();
				devices.put( info.dev.hashCode(), deviceInfo );
				// The history is updated with the same dictionary object held in the map, keyed by
				// its UniqueDeviceID string.
				deviceHistory.updateDevice( deviceInfo.get( "UniqueDeviceID" ).asString(), deviceInfo );
				handler.onDeviceConnected( device, devices.get( info.dev.hashCode() ) );
			}
		}
		else if( info.msg == 2 || info.msg == 3 )
		{
			//remove device
			PList deviceInfo = devices.remove( info.dev.hashCode() );
			// The handler gets null instead of a device wrapper, plus the dictionary removed from
			// the map. That dictionary is null if the connect attempt failed or was never seen.
			handler.onDeviceDisconnected(  null, deviceInfo );
		}
	}

	private class WinRecoveryDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		//store a phoney dictionary because there's not an official device dictionary for this one
    		devices.put( rdev.hashCode(), new PList() );
    		
    		handler.onRecoveryDeviceConnected( new WinRecoveryDevice( rdev ) );
    	}
    }
	private class WinRecoveryDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		//remove device
    		devices.remove( rdev.hashCode() );
    		
    		handler.onRecoveryDeviceDisconnected( new WinRecoveryDevice( rdev ) );
    	}
    }
	private class WinDfuDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		handler.onDFUDeviceConnected( new WinDFUDevice( rdev ) );
    	}
    }
	private class WinDfuDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback
    {
    	public void invoke( MDLibrary.am_recovery_device rdev )
    	{
    		handler.onDFUDeviceDisconnected( new WinDFUDevice( rdev ) );
    	}
    }

	/**
	 * Connects and starts a session, returning true only when both succeed. If the session fails,
	 * the connection is closed again, so a failed attempt leaves no open connection. Each failure
	 * is logged with the handle's hash.
	 */
	protected boolean handleConnect( MDLibrary.am_device.ByReference dev )
	{
		int result = MDLibrary.INSTANCE.AMDeviceConnect( dev );
		if( result != 0 )
		{
			log.severe( "Unable to connect to device [" + dev.hashCode() + "]" );
			return false;
		}
		result = MDLibrary.INSTANCE.AMDeviceStartSession( dev );
		if( result != 0 )
		{
			log.severe( "Unable to start session on device [" + dev.hashCode() + "]" );
			MDLibrary.INSTANCE.AMDeviceDisconnect( dev );
			return false;
		}
		return true;
	}

}
