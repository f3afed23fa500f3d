/*
 * Lists and reads archive entries through a ProtocolHandler chosen once in the constructor. A
 * string starting with "http" in any case gets the HTTP handler; anything else is treated as a
 * file path. Records are fetched once at construction and back getFileNames, while contains and
 * getFile ask the handler on every call.
 */
package com.evmerex.util;

import com.evmerex.util.pzip.CDFile;
import com.evmerex.util.pzip.FileProtocolHandler;
import com.evmerex.util.pzip.HttpProtocolHandler;
import com.evmerex.util.pzip.ProtocolHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PartialZip {

    private ProtocolHandler handler;
    private List<CDFile> records = new ArrayList<CDFile>();

    public PartialZip(String urlOrFilepath) {
        handler =
                (urlOrFilepath.toLowerCase().startsWith("http") ? new HttpProtocolHandler(
                        urlOrFilepath) : new FileProtocolHandler(urlOrFilepath));
        init();
    }

    private void init() {
        records = handler.getRecords();
    }

    public List<String> getFileNames() {
        List<String> names = new ArrayList<String>();
        for (CDFile record : records) {
            names.add(record.getFilename());
        }
        return names;
    }

    public boolean contains(String name) {
        return handler.contains(name);
    }

    public ByteBuffer getFile(String name) {
        return handler.getFile(name);
    }

    public ByteBuffer getFile(CDFile cdfile) {
        return handler.getFile(cdfile);
    }
}
