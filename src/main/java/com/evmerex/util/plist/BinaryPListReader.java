/*
 * Parses a binary plist held in a ByteBuffer into the PElement tree. buildPList reads the 32-byte
 * trailer at the end of the buffer into the fields. readObject then follows object references
 * through the offset table, recursing into arrays and dictionaries. Every read uses an absolute
 * position, and the fields are shared state that buildPList must set before any object is read.
 */
package com.evmerex.util.plist;

import com.evmerex.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reads the binary property list format ("bplist00"), the inverse of {@link BinaryPListSerializer}.
 */
public class BinaryPListReader {
    /**
     * Binary dates count seconds from this instant, which is given here in milliseconds since
     * 1970.
     */
    private static final long MAC_EPOCH = 978307200000L;

    private ByteBuffer data;
    private int offsetSize;
    private int refSize;
    private long offsetTable;

    public PList buildPList(ByteBuffer buffer) {
        data = buffer.duplicate();
        int trailer = data.capacity() - 32;
        // Trailer bytes 6 and 7 give the width of each offset-table entry and each object
        // reference; bytes 16 and 24 hold 8-byte big-endian numbers.
        offsetSize = data.get(trailer + 6) & 0xFF;
        refSize = data.get(trailer + 7) & 0xFF;
        long topObject = data.getLong(trailer + 16);
        offsetTable = data.getLong(trailer + 24);

        PElement root = readObject((int) topObject);
        return root instanceof DictionaryElement ? new PList((DictionaryElement) root) : new PList();
    }

    private long readNumber(int position, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Big-endian unsigned read: the two bytes 0x01 0x02 give 258.
            value = (value << 8) | (data.get(position + i) & 0xFF);
        }
        return value;
    }

    private int offsetOf(int ref) {
        // Reads entry ref of the offset table: with 2-byte entries, ref 3 is read at offsetTable +
        // 6.
        return (int) readNumber((int) (offsetTable + (long) ref * offsetSize), offsetSize);
    }

    /**
     * Reads the count that follows a marker: the low nibble, or an integer object after 0xF.
     * Returns the count and moves position past it.
     */
    private int[] readCount(int position) {
        int marker = data.get(position) & 0xFF;
        int count = marker & 0xF;
        position++;
        // Example: 0x5F 0x10 0x14 gives size 1 << 0 = 1 and count 20, and the position moves past
        // all three bytes.
        if (count == 0xF) {
            int size = 1 << (data.get(position) & 0xF);
            count = (int) readNumber(position + 1, size);
            position += 1 + size;
        }
        return new int[]{count, position};
    }

    private PElement readObject(int ref) {
        int position = offsetOf(ref);
        int marker = data.get(position) & 0xFF;
        int low = marker & 0xF;
        switch (marker >> 4) {
            case 0x0:
                return low == BinaryPListSerializer.TRUE ? new BooleanElement(true)
                        : low == BinaryPListSerializer.FALSE ? new BooleanElement(false) : null;
            case 0x1:
                // The low nibble is log2 of the width, so 0 means 1 byte and 3 means 8. Larger
                // widths are capped at the 8 bytes a long holds.
                return new IntegerElement(readNumber(position + 1, Math.min(1 << low, 8)));
            case 0x2:
                return new RealElement(low == 2 ? data.getFloat(position + 1) : data.getDouble(position + 1));
            case 0x3:
                // Seconds are scaled to milliseconds before the epoch shift, so a stored 0.0 gives
                // 2001-01-01T00:00:00Z.
                return new DateElement(new Date(MAC_EPOCH + (long) (data.getDouble(position + 1) * 1000)));
            case 0x4: {
                int[] count = readCount(position);
                // DataElement keeps Base64 text, so the raw bytes are encoded back into it.
                return new DataElement(Base64.encode(bytesAt(count[1], count[0])));
            }
            case 0x5: {
                int[] count = readCount(position);
                return new StringElement(new String(bytesAt(count[1], count[0]), StandardCharsets.US_ASCII));
            }
            case 0x6: {
                int[] count = readCount(position);
                // The count is in UTF-16 units of two bytes each, so count 3 reads 6 bytes.
                return new StringElement(new String(bytesAt(count[1], count[0] * 2), StandardCharsets.UTF_16BE));
            }
            case 0x8:
                return new UIDElement(new String(bytesAt(position + 1, low + 1), StandardCharsets.ISO_8859_1));
            case 0xA: {
                int[] count = readCount(position);
                ArrayElement array = new ArrayElement();
                for (int i = 0; i < count[0]; i++) {
                    array.add(readObject((int) readNumber(count[1] + i * refSize, refSize)));
                }
                return array;
            }
            case 0xD: {
                int[] count = readCount(position);
                DictionaryElement dict = new DictionaryElement();
                for (int i = 0; i < count[0]; i++) {
                    PElement key = readObject((int) readNumber(count[1] + i * refSize, refSize));
                    // A dictionary lists all key refs first and then all value refs, so value i
                    // sits count refs after key i.
                    PElement value = readObject((int) readNumber(count[1] + (count[0] + i) * refSize, refSize));
                    dict.put(key.asString(), value);
                }
                return dict;
            }
            default:
                throw new IllegalArgumentException("Unknown object marker: " + marker);
        }
    }

    /**
     * Copies through a fresh duplicate, so the shared buffer's position never moves.
     */
    private byte[] bytesAt(int position, int length) {
        byte[] bytes = new byte[length];
        ((ByteBuffer) data.duplicate().position(position)).get(bytes);
        return bytes;
    }
}
