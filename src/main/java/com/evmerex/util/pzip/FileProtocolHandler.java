/*
 * Lists and extracts the entries of a ZIP-style archive on local disk by random access, without
 * loading the whole file. getRecords scans the file's tail for the end record, then reads the
 * central directory and walks it into the shared records list. contains and getFile(String) search
 * only that list, so they find nothing until getRecords has run. getFile(CDFile) reads the entry's
 * local header to find where its data starts. It then inflates raw deflate data up to the recorded
 * uncompressed size.
 */
package com.evmerex.util.pzip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

public class FileProtocolHandler implements ProtocolHandler {

    private String zipfile;
    private List<CDFile> records;

    public FileProtocolHandler(String file) {
        this.zipfile = file;
        this.records = new ArrayList<CDFile>();
    }

    @Override
    public List<CDFile> getRecords() {

        // Clears the list first so each call rebuilds it. The same list object is returned, so
        // callers also see any later rebuild.
        records.clear();
        File f = new File(zipfile);
        EndOfCD record = null;
        // Searches at most the last 65535 + 22 bytes: the fixed end record plus the longest
        // comment a 16-bit length allows. A 100000-byte file gives s = 34443 and len = 65557,
        // while a 1000-byte file gives s = 0 and len = 1000.
        int s = Math.max(0, (int) f.length() - 65535 - EndOfCD.SIZE);
        int len = (int) f.length() - s;
        byte[] bytes = readRandomAccessFile(zipfile, s, len);
        ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // Scans forward and stops at the first signature match. The bound keeps each 4-byte getInt
        // inside the array.
        for (int k = 0; k < bytes.length - 3; k++) {
            buff.position(k);
            if (buff.getInt() == 101010256) {
                buff.position(k);
                record = new EndOfCD(buff);
                break;
            }
        }

        // If no signature is found, the list comes back empty.
        if (record == null)
            return records;

        buff = ByteBuffer.wrap(readRandomAccessFile(zipfile, record.getCDOffset(), record.getCDSize())).order(ByteOrder.LITTLE_ENDIAN);

        int pos = 0;
        // Masking reads the signed short count as unsigned, so a stored -1 counts as 65535
        // entries.
        for (int h = 0; h < (record.getCDEntries() & 0xFFFF); h++) {

            buff.position(pos);

            CDFile cfile = new CDFile(buff);

            records.add(cfile);

            // Each record takes 46 fixed bytes plus its variable parts. With name 10, extra 24 and
            // comment 0, the next record starts 80 bytes on.
            pos += CDFile.SIZE + cfile.getLenFileName() + cfile.getLenExtra() + cfile.getLenComment();

        }

        return records;

    }

    /**
     * Clamps the read to the bytes left after start, so a start past the end yields an empty
     * array. Any I/O error also yields an empty array rather than an exception.
     */
    private byte[] readRandomAccessFile(String file, int start, int length) {
        long available = Math.max(0L, new File(file).length() - start);
        byte[] bytes = new byte[(int) Math.min(length, available)];
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(start);
                raf.read(bytes);
            } finally {
                raf.close();
            }
        } catch (Exception ignored) {
            bytes = new byte[0];
        }

        return bytes;
    }

    @Override
    public boolean contains(String name) {

        for (CDFile file : records) {

            if (file.getFilename().equals(name)) {
                return true;
            }

        }

        return false;

    }

    @Override
    public ByteBuffer getFile(String filename) {

        for (CDFile file : records) {
            if (file.getFilename().equals(filename)) {
                return getFile(file);
            }
        }

        return null;

    }

    @Override
    public ByteBuffer getFile(final CDFile file) {
        int start = file.getOffset();
        // This 45-byte window covers the 30-byte fixed local header that LocalFile parses.
        int len = 45;

        try {

            ByteBuffer buff = ByteBuffer.wrap(readRandomAccessFile(zipfile, start, len)).order(ByteOrder.LITTLE_ENDIAN);
            LocalFile localFile = new LocalFile(buff);

            // The data starts after the local header's own name and extra lengths, which can
            // differ from those in the central record.
            start = file.getOffset() + LocalFile.SIZE + localFile.getLenFileName() + localFile.getLenExtra();
            len = file.getCompressedSize();

            // Only deflated entries are handled; any other method returns null.
            if (file.getMethod() != ZipEntry.DEFLATED) {
                return null;
            }

            byte[] output = readRandomAccessFile(zipfile, start, len);

            buff = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);

            // In nowrap mode the inflater expects raw deflate data, with no zlib header or
            // checksum.
            Inflater  decompresser = new Inflater(true);
            decompresser.setInput(buff.array());

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try {
                // Output is capped at the recorded size. A zero return means the inflater needs
                // more input or a dictionary, so the loop stops instead of spinning.
                while (result.size() < file.getSize() && !decompresser.finished()) {
                    int n = decompresser.inflate(chunk, 0, Math.min(chunk.length, file.getSize() - result.size()));
                    if (n == 0) {
                        break;
                    }
                    result.write(chunk, 0, n);
                }
            } finally {
                // Frees the inflater's native memory even when inflate throws.
                decompresser.end();
            }
            int resultLength = result.size();

            // A short result from truncated or bad input gives null rather than partial bytes.
            if (resultLength != file.getSize()) {
                return null;
            } else {
                return ByteBuffer.wrap(result.toByteArray());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
