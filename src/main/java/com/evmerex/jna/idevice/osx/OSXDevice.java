/*
 * macOS normal-mode device that reuses the Windows implementation unchanged.
 */
package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.idevice.win.WinDevice;
import com.evmerex.jna.md.MDLibrary;

public class OSXDevice extends WinDevice
{
	public OSXDevice( MDLibrary.am_device dev )
	{
		super( dev );
	}
}
