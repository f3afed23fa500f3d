package com.evmerex.util.plist;

import com.evmerex.fw.FirmwareKey;
import com.evmerex.util.Base64;
import com.evmerex.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.*;

public class PListTest {

    private static PList everyType() {
        byte[] bytes = new byte[70000];
        new Random(1).nextBytes(bytes);
        PList p = new PList();
        p.put("string", new StringElement("a <b> & \"c\""));
        p.put("unicode", new StringElement("gr\u00fc\u00df \u2713"));
        p.put("integer", new IntegerElement(86872710412L));
        p.put("negative", new IntegerElement("-5"));
        p.put("real", new RealElement(1.5));
        p.put("true", new BooleanElement(true));
        p.put("false", new BooleanElement(false));
        p.put("data", new DataElement(Base64.encode(bytes)));
        p.put("date", new DateElement("2011-03-22T18:32:05Z"));
        ArrayElement array = new ArrayElement();
        array.add(new StringElement("one"));
        array.add(new DictionaryElement());
        array.add(new IntegerElement(1));
        p.put("array", array);
        p.putPath("dict/nested", new StringElement("one"));
        return p;
    }

    @Test
    public void xmlAndBinaryRoundTripsKeepEveryType() {
        PList p = everyType();
        assertEquals(p, JPListUtil.buildPList(JPListUtil.serializeXML(p)));
        assertEquals(p, JPListUtil.buildPList(JPListUtil.serialize(p, false, true).array()));

        p.put("uid", new UIDElement("\u0001\u00ff"));
        p.put("cl\u00e9", new RealElement(3.141592653589793));
        byte[] binary = JPListUtil.serialize(p, true).array();
        assertEquals("bplist00", new String(binary, 0, 8));
        assertEquals(p, JPListUtil.buildPList(binary));
        assertEquals(p, JPListUtil.buildPList(JPListUtil.serialize(p, true, true)));
        BinaryPListSerializer serializer = new BinaryPListSerializer();
        serializer.serialize(new PList());
        assertArrayEquals(binary, serializer.serialize(p).array()); // nothing kept from the call before
        assertEquals(322511525L, ((DateElement) p.get("date")).getMacTime());
    }

    @Test
    public void readsFilesPathsAndStreams() throws Exception {
        PList p = everyType();
        File xml = File.createTempFile("plist", ".plist");
        File gz = File.createTempFile("plist", ".bin");
        FileUtil.writeFile(xml.getPath(), JPListUtil.serialize(p));
        FileUtil.writeFile(gz.getPath(), JPListUtil.serialize(p, true, true));
        assertEquals(p, JPListUtil.buildPList(xml));
        assertEquals(p, JPListUtil.buildPList(gz.getPath()));
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(gz.getCanonicalPath(), fd.getCanonicalPath()); // the file was closed
        }
        assertEquals(p, JPListUtil.buildPList(new ByteArrayInputStream(Files.readAllBytes(gz.toPath()))));
        assertEquals(p, JPListUtil.buildPList(ByteBuffer.wrap(Files.readAllBytes(xml.toPath()))));
    }

    @Test
    public void badInputGivesAnEmptyPList() throws Exception {
        File empty = File.createTempFile("empty", ".plist");
        assertEquals(new PList(), JPListUtil.buildPList(empty));
        assertEquals(new PList(), JPListUtil.buildPList("<plist><dict><key>lonely</key></dict></plist>"));
        assertEquals(new PList(), JPListUtil.buildPList(new File("/no/such/file")));
        assertEquals(new PList(), JPListUtil.buildPList("<plist><dict><string>no key</string></dict></plist>"));
    }

    @Test
    public void pathsReachIntoDictionariesAndArrays() {
        PList p = new PList();
        p.putPath("a/b/c", new StringElement("deep"));
        p.putPath("list[]", new StringElement("first"));
        p.putPath("list[]", new StringElement("second"));
        p.putPath("list[0]", new StringElement("replaced"));
        p.putPath("items[]/name", new StringElement("x"));
        p.putPath("items[]/name", new StringElement("y"));
        p.putPath(new StringElement("z"), "items[1]", "size");

        assertEquals("deep", p.getPath("a/b/c").asString());
        assertEquals("deep", p.getPath("/a/b/c").asString());
        assertEquals(Arrays.asList("replaced", "second"), strings(p.get("list").asArray()));
        assertEquals("x", p.getPath("items[0]/name").asString());
        assertEquals("y", p.getPath("items[1]/name").asString());
        assertEquals("z", p.getPath("items[1]/size").asString());
        assertTrue(p.containsPath("a/b"));
        assertFalse(p.containsPath("a/x"));
        assertFalse(p.containsPath("list[2]"));
        assertNull(p.getPath("a/b/c/d"));
    }

    private static List<String> strings(List<PElement> elements) {
        List<String> out = new ArrayList<String>();
        for (PElement e : elements) out.add(e.asString());
        return out;
    }

    @Test
    public void sortOrdersKeysAtEveryDepth() {
        PList p = JPListUtil.buildPList("<plist><dict><key>b</key><dict><key>z</key><true/><key>y</key><true/></dict>"
                + "<key>a</key><array><string>2</string><string>1</string></array></dict></plist>");
        JPListUtil.sort(p);
        assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(p.getKeys()));
        assertEquals(Arrays.asList("y", "z"), new ArrayList<String>(p.get("b").asDict().keySet()));
        assertEquals(Arrays.asList("1", "2"), strings(p.get("a").asArray()));
    }

    @Test
    public void keyingSignsThePayload() {
        PList p = everyType();
        PList original = p.deepCopy();
        JPListUtil.setKey(p);
        assertTrue(JPListUtil.isKeyed(p));
        assertTrue(JPListUtil.checkKey(p));
        assertEquals(original, new PList((DictionaryElement) p.get("Payload")));

        JPListUtil.setKey(p); // keying again keeps one payload
        assertTrue(JPListUtil.checkKey(p));
        p.get("Payload").put("string", new StringElement("tampered"));
        assertFalse(JPListUtil.checkKey(p));

        JPListUtil.removeKey(p);
        assertFalse(JPListUtil.isKeyed(p));
        assertEquals("tampered", p.get("string").asString());
        assertTrue(JPListUtil.checkKey(p));
    }

    @Test
    public void deepCopyIsEqualButSeparate() {
        PList p = everyType();
        PList copy = p.deepCopy();
        assertEquals(p, copy);
        copy.putPath("dict/nested", new StringElement("changed"));
        assertEquals("one", p.getPath("dict/nested").asString());
    }

    @Test
    public void isBinarySeesPlainAndGzippedBinary() {
        PList p = everyType();
        assertTrue(JPListUtil.isBinary(JPListUtil.serialize(p, true)));
        assertTrue(JPListUtil.isBinary(JPListUtil.serialize(p, true, true)));
        assertFalse(JPListUtil.isBinary(JPListUtil.serialize(p)));
        assertFalse(JPListUtil.isBinary(JPListUtil.serialize(p, false, true)));
    }

    @Test
    public void firmwareKeysComeOnePerBuildIdentity() {
        PList manifest = JPListUtil.buildPList("<plist><dict><key>ProductVersion</key><string>7.1</string>"
                + "<key>ProductBuildVersion</key><string>11D167</string><key>BuildIdentities</key><array>"
                + identity("0x00", "Erase", "") + identity("0x00", "Update", "<key>UniqueBuildID</key><data>AAEC</data>")
                + "</array></dict></plist>");
        FirmwareKey[] keys = FirmwareKey.getKeys(manifest);
        assertEquals(2, keys.length);
        assertEquals("n90ap:11D167:Erase", keys[0].toKey());
        assertEquals("n90ap:11D167:Update", keys[1].toKey());
        assertEquals("7.1", keys[1].getProductBuild());
        assertEquals("AAEC", keys[1].getUniqueBuildId());
        assertFalse(keys[0].toDict().containsKey("UniqueBuildID"));
        assertEquals("AAEC", keys[1].toDict().get("UniqueBuildID").asData());
        assertEquals("kernel", keys[1].toDict().getPath("Manifest/KernelCache/Info/Path").asString());
    }

    private static String identity(String board, String behavior, String extra) {
        return "<dict><key>ApBoardID</key><string>" + board + "</string><key>ApChipID</key><string>0x8930</string>"
                + "<key>ApSecurityDomain</key><string>0x01</string><key>Info</key><dict><key>DeviceClass</key>"
                + "<string>n90ap</string><key>RestoreBehavior</key><string>" + behavior + "</string></dict>"
                + "<key>Manifest</key><dict><key>KernelCache</key><dict><key>Info</key><dict><key>Path</key>"
                + "<string>kernel</string></dict></dict></dict>" + extra + "</dict>";
    }
}
