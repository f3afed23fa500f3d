/*
 * Parses one central-directory record from a ByteBuffer into read-only fields. It reads from the
 * buffer's current position in the buffer's own byte order. The handlers set little-endian order,
 * place the buffer on each record and build a CDFile. They then use its offset, sizes, method and
 * name to find the entry's data and inflate it.
 */
package com.evmerex.util.pzip;

import java.nio.ByteBuffer;

public class CDFile {

    /**
     * Counts the bytes in the fixed part of the record: one int, six shorts, three ints, five
     * shorts and two ints, so 4+12+12+10+8 = 46. The name, extra field and comment follow it.
     */
    public static final int SIZE = 46;

    private int signature;
    private short version;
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
    private short lenComment;
    private short diskStart;
    private short internalAttr;
    private int externalAttr;
    /**
     * This is where the entry's local header starts. The handlers add LocalFile.SIZE and the local
     * name and extra lengths to it to find the data.
     */
    private int offset;
    private String filename;

    /**
     * Consumes exactly 46 plus lenFileName bytes and stops before the extra field. Callers must
     * add lenExtra and lenComment themselves to reach the next record.
     */
    public CDFile(ByteBuffer buffer) {
        this.signature = buffer.getInt();
        this.version = buffer.getShort();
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
        this.lenComment = buffer.getShort();
        this.diskStart = buffer.getShort();
        this.internalAttr = buffer.getShort();
        this.externalAttr = buffer.getInt();
        this.offset = buffer.getInt();

        // The length is a signed short, so a stored name length above 32767 comes out negative and
        // this allocation throws NegativeArraySizeException.
        byte[] fnamelen = new byte[this.lenFileName];
        buffer.get(fnamelen);
        // Decodes the name with the platform default charset.
        this.filename = new String(fnamelen);
    }

    public int getSignature() {
        return signature;
    }

    public short getVersion() {
        return version;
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

    public short getLenComment() {
        return lenComment;
    }

    public short getDiskStart() {
        return diskStart;
    }

    public short getInternalAttr() {
        return internalAttr;
    }

    public int getExternalAttr() {
        return externalAttr;
    }

    public int getOffset() {
        return offset;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return "CDFile{" +
                "filename='" + filename + '\'' +
                ", signature=" + signature +
                ", version=" + version +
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
                ", lenComment=" + lenComment +
                ", diskStart=" + diskStart +
                ", internalAttr=" + internalAttr +
                ", externalAttr=" + externalAttr +
                ", offset=" + offset +
                '}';
    }
}
