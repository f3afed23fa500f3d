package com.evmerex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class FileUtilTest {
    private static File tmp;
    private static File stale;
    private static File live;

    /**
     * Leftover temp folders are made before FileUtil loads, as a run before this one would leave them.
     */
    @BeforeClass
    public static void leaveTempFolders() throws Exception {
        tmp = Files.createTempDirectory("tmpdir").toFile();
        System.setProperty("java.io.tmpdir", tmp.getPath());
        stale = new File(tmp, "tmp-mgr-stale.tmp");
        new File(stale, "inner").mkdirs();
        Files.write(new File(stale, "inner/file").toPath(), new byte[1]);
        live = new File(tmp, "tmp-mgr-live.tmp");
        live.mkdirs();
        new File(tmp, "tmp-mgr-live.tmp.lck").createNewFile();
    }

    @Test
    public void tempFilesLiveInALockedFolderAndStaleFoldersGo() throws Exception {
        File temp = FileUtil.createTempFile("data".getBytes());
        assertFalse(stale.exists());
        assertTrue(live.exists());
        assertEquals("data", new String(FileUtil.readFile(temp)));
        File folder = temp.getParentFile();
        assertTrue(folder.getName().startsWith("tmp-mgr-"));
        assertTrue(new File(tmp, folder.getName() + ".lck").exists());
        assertNull(FileUtil.createTempFile((java.io.InputStream) null));
    }

    @Test
    public void readsWritesCopiesMovesAndBacksUp() throws Exception {
        File a = new File(tmp, "a.txt");
        FileUtil.writeFile(a, "  text  ");
        assertEquals("text", new String(FileUtil.readFile(a.getPath())));
        assertEquals(new File(tmp, "a.txt.0.bak").getAbsoluteFile(), FileUtil.backupFile(a));
        assertEquals(new File(tmp, "a.txt.1.bak").getAbsoluteFile(), FileUtil.backupFile(a));
        assertEquals("text", new String(FileUtil.readFile(new File(tmp, "a.txt.1.bak"))));
        File b = new File(tmp, "b.txt");
        FileUtil.fileMove(a, b);
        assertFalse(a.exists());
        assertEquals("text", new String(FileUtil.readFile(b)));
        FileUtil.fileMove(b, new File(tmp, "no/such/folder/b.txt"));
        assertTrue(b.exists()); // kept when the copy fails
        assertNull(FileUtil.backupFile(new File(tmp, "no/such/file")));
        assertEquals(0, FileUtil.readFile(new File(tmp, "new.txt")).length); // a missing file is made empty
    }

    @Test
    public void gunzipsAndHashes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write("abc".getBytes());
        gz.close();
        assertEquals("abc", new String(FileUtil.gunzip(bytes.toByteArray())));
        assertEquals("abc", new String(FileUtil.gunzip("abc".getBytes())));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileUtil.getSHA("abc".getBytes()));
        assertTrue(FileUtil.verifySHA("abc".getBytes(), "A9993E364706816ABA3E25717850C26C9CD0D89D"));
        assertFalse(FileUtil.verifySHA("abd".getBytes(), "a9993e364706816aba3e25717850c26c9cd0d89d"));
    }

    @Test
    public void dumpsAndReadsJars() {
        Map<String, byte[]> code = new HashMap<String, byte[]>();
        code.put("a/B.class", new byte[]{1, 2, 3});
        code.put("c.txt", "c".getBytes());
        File jar = new File(tmp, "x.jar");
        FileUtil.dumpRawJar(jar, code);
        Map<String, byte[]> back = FileUtil.readRawJar(jar);
        assertEquals(code.keySet(), back.keySet());
        assertArrayEquals(new byte[]{1, 2, 3}, back.get("a/B.class"));
        assertTrue(FileUtil.readRawJar(new File(tmp, "missing.jar")).isEmpty());
    }

    @Test
    public void shshFolderIsInTheHomeFolder() {
        assertEquals(new File(System.getProperty("user.home"), ".shsh"), FileUtil.findShshDir());
        assertTrue(FileUtil.findShshDir().isDirectory());
    }

    /**
     * Runs on a copy of the hosts file: an overlay on /etc in a private mount namespace.
     */
    @Test
    public void hostsEntriesGoOnAndOff() throws Exception {
        File upper = new File(tmp, "up");
        File work = new File(tmp, "work");
        upper.mkdirs();
        work.mkdirs();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String run = java + " -cp " + System.getProperty("java.class.path") + " " + FileUtilTest.class.getName();
        Process p = new ProcessBuilder("unshare", "-m", "sh", "-c",
                "mount -t overlay overlay -o lowerdir=/etc,upperdir=" + upper + ",workdir=" + work + " /etc"
                        + " && echo '10.0.0.9 gs.apple.com' >> /etc/hosts"
                        + " && " + run + " true && cp /etc/hosts " + tmp + "/on"
                        + " && " + run + " false && cp /etc/hosts " + tmp + "/off").inheritIO().start();
        assertEquals(0, p.waitFor());
        List<String> on = Files.readAllLines(new File(tmp, "on").toPath());
        List<String> off = Files.readAllLines(new File(tmp, "off").toPath());
        assertEquals(Arrays.asList("#10.0.0.9 gs.apple.com", "127.0.0.1 gs.apple.com"), on.subList(on.size() - 2, on.size()));
        assertEquals(Arrays.asList("#10.0.0.9 gs.apple.com", "#127.0.0.1 gs.apple.com"), off.subList(off.size() - 2, off.size()));
        assertFalse(FileUtil.setHostsEntry("one-value", true));
    }

    public static void main(String[] args) {
        System.exit(FileUtil.setHostsEntry("127.0.0.1 gs.apple.com", Boolean.parseBoolean(args[0])) ? 0 : 1);
    }
}
