/*
 * A device in DFU mode, exposing its raw buffer and ECID.
 */
package com.evmerex.jna.idevice;

import java.nio.ByteBuffer;

public interface IDfuDevice
{
	ByteBuffer getBuffer();

	long getECID();

}
