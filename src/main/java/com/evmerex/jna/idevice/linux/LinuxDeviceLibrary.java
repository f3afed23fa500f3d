package com.evmerex.jna.idevice.linux;

import com.evmerex.jna.idevice.IDeviceLibrary;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.evmerex.jna.md.LinMDLibrary;
import com.evmerex.util.plist.PList;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Registers itself as the native event callback and keys stored device info by UUID string.
 */
public class LinuxDeviceLibrary implements IDeviceLibrary, LinMDLibrary.idevice_event_cb_t
{
	private IDeviceNotificationHandler handler;

	private Logger log = Logger.getLogger("LinuxDeviceLibrary");
	protected Map<String, PList> devices = new HashMap<String, PList>();

	@Override
	public void addNotificationHandler(IDeviceNotificationHandler callback)
	{
		handler = callback;
		// Passing this object as the callback routes every device event to invoke.
		LinMDLibrary.INSTANCE.idevice_event_subscribe(this, Pointer.NULL);
	}

	@Override
	public void invoke(LinMDLibrary.idevice_event_t event, Pointer user_data)
	{
		int msg = event.event;
		String uuid = event.uuid;

		// Event 1 is treated as connect; any other value is handled as disconnect.
		if (msg == 1)
		{
			PointerByReference pdev = new PointerByReference();
			IntBuffer plen = IntBuffer.allocate(1);

			// The handshake runs only if the event UUID appears in the current device list,
			// compared without case.
			int result = LinMDLibrary.INSTANCE.idevice_get_device_list(pdev, plen);
			if (result != 0) return;

			String[] uuids = pdev.getValue().getStringArray(0);

			for (String puuid : uuids)
				if (puuid.equalsIgnoreCase(uuid)) //Connected
					doHandshake(uuid);
			LinMDLibrary.INSTANCE.idevice_device_list_free(pdev.getValue());
		}
		else //Disconnected
		{
			// The removed info is null if no handshake completed for this UUID; the handler gets
			// no device object.
			PList deviceInfo = devices.remove(uuid);
			handler.onDeviceDisconnected(null, deviceInfo);
		}
	}

	/**
	 * Opens the device and then a lockdownd client; either failure is logged and the handler is
	 * never notified.
	 */
	private void doHandshake(String uuid)
	{
		LinMDLibrary.pidevice_int pidevice = new LinMDLibrary.pidevice_int();
		LinMDLibrary.plockdownd_client_int pclient = new LinMDLibrary.plockdownd_client_int();

		int result = LinMDLibrary.INSTANCE.idevice_new(pidevice, uuid);
		if (result != 0)
		{
			log.severe("ERROR: new idevice...");
			return;
		}

		LinMDLibrary.idevice_int idevice = pidevice.getDevice();

		result = LinMDLibrary.INSTANCE.lockdownd_client_new_with_handshake(idevice, pclient, "umbrella");
		if (result != 0)
		{
			log.severe("ERROR: lockdownd handshake...");
			LinMDLibrary.INSTANCE.idevice_free(idevice);
			return;
		}

		LinMDLibrary.lockdownd_client_int client = pclient.getClient();
		LinuxDevice ld = new LinuxDevice(idevice, client);
		PList deviceInfo = ld.getDeviceInfo();
		// Info is stored before the handler runs, so a later disconnect can hand it back.
		devices.put(uuid, deviceInfo);
		handler.onDeviceConnected(ld, deviceInfo);
	}
}
