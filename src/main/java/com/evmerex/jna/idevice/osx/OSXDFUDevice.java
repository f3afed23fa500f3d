/*
 * macOS DFU device that reuses the Windows implementation unchanged, over the same native recovery
 * handle.
 */
package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.idevice.win.WinDFUDevice;
import com.evmerex.jna.md.MDLibrary;

public class OSXDFUDevice extends WinDFUDevice
{
	public OSXDFUDevice( MDLibrary.am_recovery_device device )
	{
		super( device );
	}
}
