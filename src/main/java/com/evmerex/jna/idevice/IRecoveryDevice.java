/*
 * Identity queries for a device in recovery mode, plus leaving recovery or rebooting it.
 */
package com.evmerex.jna.idevice;

import java.nio.ByteBuffer;

public interface IRecoveryDevice
{
	String getSerialNumber();

	String getIMEI();

	int getProductType();
	int getProductID();
	int getSoftwareBuildVersion();

	boolean exitRecovery();
	void reboot();
	ByteBuffer getBuffer();
	long getECID();
}
