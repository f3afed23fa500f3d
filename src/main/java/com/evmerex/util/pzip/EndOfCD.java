/*
 * Parses the fixed end record, which the handlers find by scanning the archive's tail for its
 * signature. Of its fields, the handlers use the entry count, the directory size and the directory
 * offset to fetch and walk the central directory.
 */
package com.evmerex.util.pzip;

import java.nio.ByteBuffer;

public class EndOfCD {

    /**
     * Counts a 4-byte signature, four shorts, two ints and one short: 4+8+8+2 = 22.
     */
    public static final int SIZE = 22;

    private int signature;
    private short diskNo;
    private short CDDiskNo;
    private short CDDiskEntries;
    private short CDEntries;
    private int CDSize;
    private int CDOffset;
    private short lenComment;

    /**
     * Reads in the buffer's byte order and stops just after the comment length. The comment bytes
     * themselves are not read.
     */
    public EndOfCD(final ByteBuffer buffer) {

        signature = buffer.getInt();

        diskNo = buffer.getShort();

        CDDiskNo = buffer.getShort();

        CDDiskEntries = buffer.getShort();

        CDEntries = buffer.getShort();

        CDSize = buffer.getInt();

        CDOffset = buffer.getInt();

        lenComment = buffer.getShort();

    }

    public int getSignature() {
        return signature;
    }

    public short getDiskNo() {
        return diskNo;
    }

    public short getCDDiskNo() {
        return CDDiskNo;
    }

    public short getCDDiskEntries() {
        return CDDiskEntries;
    }

    public short getCDEntries() {
        return CDEntries;
    }

    public int getCDSize() {
        return CDSize;
    }

    public int getCDOffset() {
        return CDOffset;
    }

    public short getLenComment() {
        return lenComment;
    }

    @Override
    public String toString() {
        return "EndOfCD{" +
                "signature=" + signature +
                ", diskNo=" + diskNo +
                ", CDDiskNo=" + CDDiskNo +
                ", CDDiskEntries=" + CDDiskEntries +
                ", CDEntries=" + CDEntries +
                ", CDSize=" + CDSize +
                ", CDOffset=" + CDOffset +
                ", lenComment=" + lenComment +
                '}';
    }
}
