/*
 * Common operations for listing archive entries and extracting them, whatever byte source lies
 * behind them.
 */
package com.evmerex.util.pzip;

import java.nio.ByteBuffer;
import java.util.List;

public interface ProtocolHandler {

    public List<CDFile> getRecords();

    public boolean contains(String name);

    public ByteBuffer getFile(String filename);

    public ByteBuffer getFile(final CDFile file);

}
