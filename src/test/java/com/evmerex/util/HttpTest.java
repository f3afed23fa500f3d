package com.evmerex.util;

import com.evmerex.TestSupport;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.StringElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * HttpUtil and PartialZip against the web stand-in, reached directly on loopback.
 */
public class HttpTest {
    private static File root;
    private static String base;

    @BeforeClass
    public static void serve() throws Exception {
        root = Files.createTempDirectory("web").toFile();
        ServerSocket server = TestSupport.web(root);
        base = "http://127.0.0.1:" + server.getLocalPort();
        File local = new File(root, "127.0.0.1");
        local.mkdirs();
        write(local, "hello.txt", "hello".getBytes());
        write(local, "page.html", ("<html><div class=\"x\" id=\"next\">" + base + "/hello.txt</div>"
                + "<img style=\"display: none\" id=\"pic\" src='data:image/png;base64,AAEC/w=='/>"
                + "<span id=\"embedded\">" + base + "/embedded.bin</span></html>").getBytes());
        PList plist = new PList();
        plist.put("name", new StringElement("embedded"));
        ByteArrayOutputStream embedded = new ByteArrayOutputStream();
        embedded.write(new byte[103]);
        embedded.write(JPListUtil.serialize(plist).array());
        write(local, "embedded.bin", embedded.toByteArray());
        write(local, "fw.zip", zip());
    }

    private static void write(File dir, String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("BuildManifest.plist"));
        for (int i = 0; i < 2000; i++) zip.write(("line " + i + "\n").getBytes());
        zip.putNextEntry(new ZipEntry("kernelcache"));
        zip.write(new byte[5000]);
        ZipEntry stored = new ZipEntry("stored.txt");
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(3);
        stored.setCrc(0x352441c2L); // crc32("abc")
        zip.putNextEntry(stored);
        zip.write("abc".getBytes());
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void getPostHeadAndMissing() throws Exception {
        assertEquals("hello", new String(HttpUtil.getAndRead(base + "/hello.txt").array()));
        assertEquals("hello", new String(HttpUtil.readStream(HttpUtil.getPOSTStream(base + "/hello.txt",
                ByteBuffer.wrap("<post/>".getBytes()))).array()));
        Map<String, List<String>> headers = HttpUtil.readHeaders(base + "/hello.txt");
        assertEquals(Arrays.asList("5"), headers.get("Content-Length"));
        assertNull(HttpUtil.getGETStream(base + "/missing"));
        assertEquals(0, HttpUtil.getAndRead(base + "/missing").capacity());
        try {
            HttpUtil.readHeaders(base + "/missing");
            fail("headers of a missing page");
        } catch (IOException expected) {
        }
    }

    @Test
    public void followsRedirects() throws Exception {
        final ServerSocket redirector = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = redirector.accept()) {
                s.getInputStream().read(new byte[4096]);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 302 Found\r\nLocation: " + base + "/hello.txt\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes());
                out.flush();
            } catch (IOException ignored) {
            }
        }).start();
        assertEquals("hello", new String(HttpUtil.getAndRead("http://127.0.0.1:" + redirector.getLocalPort() + "/old").array()));
        redirector.close();
    }

    @Test
    public void readsElementsDataImagesAndEmbeddedPlists() throws Exception {
        String page = base + "/page.html";
        assertEquals(base + "/hello.txt", HttpUtil.readIDContentInURL(page, "next"));
        assertEquals("AAEC/w==", HttpUtil.readTagContentInIdInURL(page, "pic", "src"));
        assertArrayEquals(new byte[]{0, 1, 2, -1}, HttpUtil.readDataImgInId(page, "pic").array());
        assertEquals("embedded", HttpUtil.readEmbeddedPlist(page, "embedded").get("name").asString());
        assertEquals(0, HttpUtil.readDataImg(base + "/hello.txt").capacity()); // shorter than the skipped head
    }

    @Test
    public void readsThePlistInAnImage() throws Exception {
        File data = new File(root, "data-host.example");
        data.mkdirs();
        write(data, "lib-linux.jar", "jar".getBytes());
        PList version = HttpUtil.readImagePlist("http://data-host.example/data", "latest-tag");
        assertEquals(FileUtil.getSHA("jar".getBytes()), version.getPath("lib/linux/sig").asString());
        assertEquals(3, version.getPath("lib/linux/size").asLong());
    }

    @Test
    public void partialZipReadsLocalAndRemoteArchives() throws Exception {
        for (String source : new String[]{new File(root, "127.0.0.1/fw.zip").getPath(), base + "/fw.zip"}) {
            PartialZip zip = new PartialZip(source);
            assertEquals(Arrays.asList("BuildManifest.plist", "kernelcache", "stored.txt"), zip.getFileNames());
            assertTrue(zip.contains("kernelcache"));
            assertFalse(zip.contains("missing"));
            assertTrue(new String(zip.getFile("BuildManifest.plist").array()).endsWith("line 1999\n"));
            assertEquals(5000, zip.getFile("kernelcache").capacity());
            assertNull(zip.getFile("stored.txt")); // only deflated entries are extracted
            assertNull(zip.getFile("missing"));
        }
    }
}
