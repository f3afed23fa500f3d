/*
 * macOS recovery-mode device that reuses the Windows implementation unchanged, with the same
 * native handle.
 */
package com.evmerex.jna.idevice.osx;

import com.evmerex.jna.idevice.win.WinRecoveryDevice;
import com.evmerex.jna.md.MDLibrary;

public class OSXRecoveryDevice extends WinRecoveryDevice
{
	public OSXRecoveryDevice( MDLibrary.am_recovery_device device )
	{
		super( device );
	}
}
