/*
 * Reads plists from files, strings, streams, byte arrays or parsed XML, and writes them back as
 * XML or binary, optionally gzipped. Each byte-based reading path ends in evaluateContent, which
 * checks the first eight bytes to choose the binary reader or the XML builder. Failures on those
 * paths are logged and turned into an empty PList instead of being thrown; buildPList(XMLElement)
 * throws instead. The keyed helpers wrap a plist's root under Payload beside a SHA string computed
 * over the payload's binary serialization, and can check or strip that wrapper.
 */
package com.evmerex.util.plist;

import nanoxml.XMLElement;
import com.evmerex.util.FileUtil;
import com.evmerex.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class JPListUtil {

    private static Logger log = Logger.getLogger("JPlistUtil");


    public static void main(String[] args) throws Exception {
        PList pl = buildPList(new File("src/com/evmerex/data/BuildManifest-iphone-3.1.plist"));
        System.out.println(XMLPListSerializer.get().serialize(pl));
    }


    /**
     * Any exception, including array() failing on a buffer without an accessible backing array,
     * yields an empty PList.
     */
    public static synchronized PList buildPList(ByteBuffer data) {
        try {
            return buildPList(data.array());
        } catch (Exception e) {
            return new PList();
        }
    }

    public static synchronized PList buildPList(byte[] content) {
        return parsePList(new ByteArrayInputStream(content));
    }

    /**
     * The string may be a file path or the plist text itself; see parsePList(String).
     */
    public static synchronized PList buildPList(String content) {
        return parsePList(content);
    }

    public static synchronized PList buildPList(InputStream is) {
        return parsePList(is);
    }

    public static synchronized PList buildPList(File file) {
        return parsePList(file);
    }

    public static synchronized PList buildPList(XMLElement xml) {
        Vector<XMLElement> eplist = xml.getChildren();
        // The root must hold a single child, and it must be a dict; that dict becomes the PList's
        // root.
        if (eplist != null && eplist.size() <= 1) {
            XMLElement edict = eplist.get(0);
            if (!edict.getName().equals("dict")) {
                throw new IllegalArgumentException("plist must have <dict> as its first element!");
            }
            DictionaryElement dict = parseDictionary(edict);
            return new PList(dict);
        } else {
            throw new IllegalArgumentException("plist can only have one <plist/> root!");
        }
    }


    private static PElement parseGeneric(XMLElement pelement) {
        PElementType vType = PElementType.getType(pelement.getName());
        PElement value;
        switch (vType) {
            case ARRAY:
                value = parseArray(pelement);
                break;
            case BOOLEAN:
                // The element name is compared with 'true', ignoring case; any other boolean name
                // gives false.
                value = new BooleanElement(pelement.getName().equalsIgnoreCase("true"));
                break;
            case STRING:
                value = new StringElement(pelement.getContent());
                break;
            case INTEGER:
                value = new IntegerElement(pelement.getContent());
                break;
            case DATA:
                value = new DataElement(pelement.getContent());
                break;
            case DICTIONARY:
                value = parseDictionary(pelement);
                break;
            case REAL:
                // Malformed text makes Double.parseDouble throw NumberFormatException out of
                // parseGeneric.
                value = new RealElement(Double.parseDouble(pelement.getContent()));
                break;
            case DATE:
                value = new DateElement(pelement.getContent());
                break;
            default:
                throw new IllegalArgumentException("Unknown Value:" + pelement);
        }
        return value;
    }

    private static DictionaryElement parseDictionary(XMLElement edict) {
        List<XMLElement> children = edict.getChildren();
        DictionaryElement dict = new DictionaryElement();


        // Children must alternate key then value; each pass takes two elements, and a missing
        // value after the last key makes iter.next() throw.
        for (Iterator<XMLElement> iter = children.iterator(); iter.hasNext(); ) {
            XMLElement keyElement = iter.next();
            PElementType keyType = PElementType.getType(keyElement.getName());
            if (keyType != PElementType.KEY) throw new IllegalArgumentException("Missing KEY!");
            String key = keyElement.getContent();
            XMLElement pelement = iter.next();

            PElement value = parseGeneric(pelement);
            dict.put(key, value);
        }


        return dict;
    }

    private static ArrayElement parseArray(XMLElement parray) {
        List<XMLElement> children = parray.getChildren();
        ArrayElement array = new ArrayElement();

        for (XMLElement child : children) {
            PElement pechild = parseGeneric(child);
            array.add(pechild);
        }

        return array;
    }


    private static PList parsePList(String content) { //either string or path
        if (content == null) {
            log.warning("Problem parsing content : Content was null");
            return new PList();
        }

        if (content.length() == 0) {
            log.warning("Problem parsing content : Content was empty");
            return new PList();
        }

        // A string naming an existing file is read as that file; anything else is treated as plist
        // text encoded with the platform default charset.
        File file = new File(content);
        if (file.exists()) {
            return parsePList(file);
        } else {
            try {
                return evaluateContent(ByteBuffer.wrap(content.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
                log.warning("Problem parsing content - " + e);
                return new PList();
            }
        }

    }

    private static PList parsePList(File file) {
        if (file == null) {
            log.warning("Problem parsing file : File was null");
            return new PList();
        }

        if (!file.exists()) {
            log.warning("Problem parsing file - " + file + " : File doesn't exist");
            return new PList();
        }

        if (!file.canRead()) {
            log.warning("Problem parsing file - " + file + " : File not readable");
            return new PList();
        }

        if (file.length() == 0) {
            log.warning("Problem parsing file - " + file + " : File empty");
            return new PList();
        }

        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (FileInputStream stream = new FileInputStream(file)) {
            return parsePList(stream);
        } catch (Exception e) {
            e.printStackTrace();
            log.warning("Problem parsing file - " + e);
            return new PList();
        }
    }

    private static PList parsePList(InputStream stream) {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The whole stream is read into memory in 8192-byte chunks before the bytes go through
            // FileUtil.gunzip.
            byte[] bytes = new byte[8192];
            int read;

            while ((read = stream.read(bytes)) != -1) {
                baos.write(bytes, 0, read);
            }
            ByteBuffer wrap = ByteBuffer.wrap(FileUtil.gunzip(baos.toByteArray()));
            return evaluateContent(wrap);
        } catch (Exception e) {
            log.warning("Problem parsing stream - " + StringUtil.getStackTrace(e));
            return new PList();
        }
    }


    public static ByteBuffer serialize(PList pList) {
        return serialize(pList, false);
    }

    public static ByteBuffer serialize(PList pList, boolean binary) {
        return serialize(pList, binary, false);
    }

    public static ByteBuffer serialize(PList pList, boolean binary, boolean gzip) {
        BinaryPListSerializer bpls = new BinaryPListSerializer();
        // Binary output leaves gzip handling to BinaryPListSerializer; XML output is the
        // serializer's string in the default charset, gzipped here when asked.
        return binary ? bpls.serialize(pList, gzip) : gzip ? gzip(ByteBuffer.wrap(XMLPListSerializer.get().serialize(pList).getBytes())) : ByteBuffer.wrap(XMLPListSerializer.get().serialize(pList).getBytes());
    }

    public static String serializeXML(PList plist) {
        // Always XML and uncompressed, decoded with the default charset.
        return new String(serialize(plist).array());
    }

    private static ByteBuffer gzip(ByteBuffer wrap) {

        try {

            ByteArrayInputStream bais = new ByteArrayInputStream(wrap.array());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            GZIPOutputStream gz = new GZIPOutputStream(baos);


            byte[] bytes = new byte[8192];
            int read;

            while ((read = bais.read(bytes)) != -1) {
                gz.write(bytes, 0, read);
            }

            // Closing the gzip stream finishes the compressed output before baos is read.
            gz.close();


            return ByteBuffer.wrap(baos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);

        } catch (Exception e) {
            log.warning("Error zipping stream:" + e);
        }


        // On any error the input buffer is returned unchanged, so the caller gets uncompressed
        // bytes.
        return wrap;
    }

    private static PList evaluateContent(ByteBuffer buffer) throws IOException {
        // Fewer than 8 bytes cannot hold the header read below; the exception is caught by the
        // parsePList callers.
        if (buffer.capacity() < 8) {
            throw new RuntimeException("Invalid header!");
        }
        // Reads the first 8 bytes in the buffer's byte order, which is big-endian for a freshly
        // wrapped buffer.
        long header = buffer.getLong(0);
        // binary plist magic header
        return header == 7093288613272891440L ? parseBinaryPList(buffer) : parseXMLPList(buffer);
    }

    private static PList parseXMLPList(ByteBuffer buffer) throws IOException {
        XMLElement xml = new XMLElement();
        // Bytes are decoded with the platform default charset.
        xml.parseFromReader(new InputStreamReader(new ByteArrayInputStream(buffer.array())));
        return buildPList(xml);
    }

    private static PList parseBinaryPList(ByteBuffer buffer) {
        BinaryPListReader reader = new BinaryPListReader();
        return reader.buildPList(buffer);
    }


    public static void sort(PList plist) {
        DictionaryElement dict = plist.getValue();
        _sort(dict);
    }

    /**
     * Each element's own sort runs first; recursion then descends only into dictionary values, so
     * children of other element types get no call from here.
     */
    private static PElement _sort(PElement element) {
        element.sort();
        if (element instanceof DictionaryElement) {
            DictionaryElement dict = (DictionaryElement) element;
            Set<String> keys = dict.keySet();
            for (String key : keys) {
                _sort(dict.get(key));
            }
        }
        return element;
    }

    public static boolean isBinary(ByteBuffer buffer) {
        // order() changes the caller's buffer as well, since it returns that same buffer.
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        int head = buffer.getShort(0);
        // gzip magic 1f 8b, read big-endian
        if (head == 0x1f8b) {
            // A gzipped buffer is decompressed first so the check sees the inner header.
            buffer = ByteBuffer.wrap(FileUtil.gunzip(buffer.array()));
        }
        long header = buffer.getLong(0);
        // binary plist magic header
        return header == 7093288613272891440L;
    }

    public static void setKey(PList plist) {

        if (isKeyed(plist)) {
            DictionaryElement dict = (DictionaryElement) plist.get("Payload");
            // Already keyed: only the SHA is refreshed from the current Payload's binary form.
            String sha = FileUtil.getSHA(serialize(new PList(dict), true).array());
            plist.putString("SHA", sha);
            plist.put("Payload", dict);
        } else {
            // The hash is taken before the root is replaced, so it covers the original content;
            // the old root then becomes Payload beside the new SHA string.
            String sha = FileUtil.getSHA(serialize(plist, true).array());
            DictionaryElement dict = plist.getValue();
            plist.setValue(new DictionaryElement());
            plist.putString("SHA", sha);
            plist.put("Payload", dict);
        }
    }

    public static void removeKey(PList plist) {

        // An unkeyed plist is left alone; otherwise the Payload dictionary becomes the root and
        // SHA is dropped.
        if (!isKeyed(plist)) return;
        PList tmp = new PList((DictionaryElement) plist.get("Payload"));
        plist.setValue(tmp.getValue());
    }

    public static boolean checkKey(PList plist) {
        // A plist without the wrapper passes the check.
        if (!isKeyed(plist)) return true;
        String sha = plist.get("SHA").asString();
        PList check = new PList((DictionaryElement) plist.get("Payload"));
        byte[] checkData = serialize(check, true).array();
        // The stored string is compared with a fresh SHA of the Payload's binary serialization,
        // the same form setKey hashes.
        return sha.equals(FileUtil.getSHA(checkData));
    }

    public static boolean isKeyed(PList plist) {
        // Both keys must exist with the types setKey writes; either one alone does not count.
        return (plist != null && plist.containsKey("SHA") && plist.containsKey("Payload") && plist.get("Payload") instanceof DictionaryElement && plist.get("SHA") instanceof StringElement);
    }


}
