/*
 * Lists and extracts the entries of a ZIP-style archive at a URL with HTTP Range requests, so only
 * the tail, the central directory and the wanted entry are downloaded. getRecords learns the
 * length from the headers and fetches the tail to find the end record. It then fetches the central
 * directory and walks it into the shared records list, which contains and getFile(String) search.
 * Each getFile(CDFile) makes two requests: one for the local header and one for the compressed
 * data. Failures are printed and become an empty or partly filled list, or a null buffer.
 */
package com.evmerex.util.pzip;

import com.evmerex.util.HttpUtil;

import java.io.ByteArrayOutputStream;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

public class HttpProtocolHandler implements ProtocolHandler {

    private String url;
    private List<CDFile> records;

    public HttpProtocolHandler(String url) {
        this.url = url;
        this.records = new ArrayList<CDFile>();
    }

    @Override
    public List<CDFile> getRecords() {

        records.clear();
        // This static call changes redirect handling for every HttpURLConnection in the JVM.
        HttpURLConnection.setFollowRedirects(true);

        EndOfCD record = null;

        try {

            // obtain the length of the file
            final Map<String, List<String>> headers = HttpUtil.readHeaders(url);

            // A missing or non-numeric Content-Length throws here. The catch below handles it and
            // leaves the list empty.
            int contentLen = Integer.parseInt(headers.get("Content-Length").get(0));

            // read end of central dir end extract file data
            int start = Math.max(0, contentLen - 65535 - EndOfCD.SIZE);

            Map<String, String> iheaders = new HashMap<String, String>();

            System.out.println("Requesting [" + start + "-" + (contentLen - 1) + "]");
            // Range ends are inclusive, so the last byte is contentLen - 1. With contentLen
            // 100000, the header is bytes=34443-99999.
            addRange(iheaders, start, contentLen - 1);

            ByteBuffer data = HttpUtil.getAndRead(url, iheaders);

            byte[] bytes = data.array();

            ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

            // Takes the first signature match counting from the start of the fetched tail.
            for (int k = 0; k < bytes.length - 3; k++) {
                buff.position(k);
                if (buff.getInt() == 101010256) {
                    buff.position(k);
                    record = new EndOfCD(buff);
                    break;
                }
            }

            if (record == null)
                return records;

            // Read central directory
            int s = record.getCDOffset();
            // The end is inclusive, so CDOffset 1000 with CDSize 200 requests bytes=1000-1199.
            // addRange replaces the earlier Range in the reused map.
            int e = s + record.getCDSize() - 1;
            System.out.println("Requesting [" + s + "-" + e + "]");
            addRange(iheaders, s, e);

            data = HttpUtil.getAndRead(url, iheaders);

            bytes = data.array();
            buff = ByteBuffer.wrap(bytes);
            buff = buff.order(ByteOrder.LITTLE_ENDIAN);

            int pos = 0;
            // Masking treats the count as unsigned, so a stored -1 means 65535 entries.
            for (int h = 0; h < (record.getCDEntries() & 0xFFFF); h++) {

                buff.position(pos);

                CDFile cfile = new CDFile(buff);

                records.add(cfile);

                // Moves past the 46 fixed bytes plus the name, extra and comment lengths to the
                // next record.
                pos += CDFile.SIZE + cfile.getLenFileName() + cfile.getLenExtra() + cfile.getLenComment();

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return records;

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
        // Requests 46 bytes, which is more than the 30-byte fixed local header LocalFile reads.
        int end = file.getOffset() + 46 - 1;

        Map<String, String> iheaders = new HashMap<String, String>();

        // read local file header
        System.out.println("Requesting [" + start + "-" + end + "]");
        addRange(iheaders, start, end);

        try {

            ByteBuffer data = HttpUtil.getAndRead(url, iheaders).order(ByteOrder.LITTLE_ENDIAN);

            LocalFile localFile = new LocalFile(data);

            // The data offset uses the local header's name and extra lengths. end is inclusive, so
            // a 500-byte entry starting at 2000 spans 2000-2499.
            start = file.getOffset() + LocalFile.SIZE + localFile.getLenFileName() + localFile.getLenExtra();
            end = start + file.getCompressedSize() - 1;

            // Clearing drops the header range before the data range is set.
            iheaders.clear();

            addRange(iheaders, start, end);

            // The method check comes after the header request, so a non-deflated entry still costs
            // one request before returning null.
            if (file.getMethod() != ZipEntry.DEFLATED) {
                return null;
            }

            data = HttpUtil.getAndRead(url, iheaders).order(ByteOrder.LITTLE_ENDIAN);


            // Raw deflate input is inflated up to the recorded size, and the length is checked
            // before returning.
            Inflater decompressor = new Inflater(true);
            decompressor.setInput(data.array());

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try {
                while (result.size() < file.getSize() && !decompressor.finished()) {
                    int n = decompressor.inflate(chunk, 0, Math.min(chunk.length, file.getSize() - result.size()));
                    if (n == 0) {
                        break;
                    }
                    result.write(chunk, 0, n);
                }
            } finally {
                decompressor.end();
            }
            int resultLength = result.size();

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

    /**
     * Puts a single inclusive byte range, replacing any Range already in the map.
     */
    private void addRange(Map<String, String> headers, int start, int end) {
        headers.put("Range", "bytes=" + start + "-" + end);
    }
}
