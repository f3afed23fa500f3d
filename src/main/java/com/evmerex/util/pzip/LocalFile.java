/*
 * Parses the fixed part of an entry's local header from a ByteBuffer, in the buffer's byte order.
 * The handlers read it only for the local name and extra lengths. Those lengths, added to SIZE,
 * give where the entry's compressed data begins.
 */
package com.evmerex.util.pzip;

import java.nio.ByteBuffer;

public class LocalFile {

    /**
     * Counts a 4-byte signature, five shorts, three ints and two shorts: 4+10+12+4 = 30. The name
     * and extra field follow and are not read.
     */
    public static final int SIZE = 30;

    private int signature;
    private short versionExtract;
    private short flags;
    private short method;
    private short modTime;
    private short modDate;
    private int crc32;
    private int compressedSize;
    private int size;
    private short lenFileName;
    private short lenExtra;

    /**
     * Consumes exactly 30 bytes from the current position. With fewer bytes left, getInt or
     * getShort throws BufferUnderflowException.
     */
    public LocalFile(ByteBuffer buffer) {
        this.signature = buffer.getInt();
        this.versionExtract = buffer.getShort();
        this.flags = buffer.getShort();
        this.method = buffer.getShort();
        this.modTime = buffer.getShort();
        this.modDate = buffer.getShort();
        this.crc32 = buffer.getInt();
        this.compressedSize = buffer.getInt();
        this.size = buffer.getInt();
        this.lenFileName = buffer.getShort();
        this.lenExtra = buffer.getShort();
    }

    public int getSignature() {
        return signature;
    }

    public short getVersionExtract() {
        return versionExtract;
    }

    public short getFlags() {
        return flags;
    }

    public short getMethod() {
        return method;
    }

    public short getModTime() {
        return modTime;
    }

    public short getModDate() {
        return modDate;
    }

    public int getCrc32() {
        return crc32;
    }

    public int getCompressedSize() {
        return compressedSize;
    }

    public int getSize() {
        return size;
    }

    public short getLenFileName() {
        return lenFileName;
    }

    public short getLenExtra() {
        return lenExtra;
    }

    @Override
    public String toString() {
        return "LocalFile{" +
                "signature=" + signature +
                ", versionExtract=" + versionExtract +
                ", flags=" + flags +
                ", method=" + method +
                ", modTime=" + modTime +
                ", modDate=" + modDate +
                ", crc32=" + crc32 +
                ", compressedSize=" + compressedSize +
                ", size=" + size +
                ", lenFileName=" + lenFileName +
                ", lenExtra=" + lenExtra +
                '}';
    }
}
