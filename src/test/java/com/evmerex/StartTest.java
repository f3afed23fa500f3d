package com.evmerex;

import com.evmerex.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The start as a person runs it: TinyLoader.main fetches the library from the data host over https
 * (the web stand-in), verifies it and hands over to load(), which records plugged devices.
 */
public class StartTest {
    private static File home;
    private static File root;
    private static ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void setUp() throws Exception {
        home = TestSupport.home();
        root = Files.createTempDirectory("web").toFile();
        new File(root, "data-host.example").mkdirs();
        FileUtil.dumpRawJar(new File(root, "data-host.example/lib-linux.jar"),
                Collections.singletonMap("lib.txt", "library".getBytes()));
        TestSupport.web(root);
        ServerSocket closed = new ServerSocket(0); // plain HTTP reaches nothing
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        System.setOut(new PrintStream(out, true));
    }

    @Test
    public void libraryIsFetchedAndDevicesAreRecorded() throws Exception {
        File devices = TestSupport.devices();
        TinyLoader.main(new String[0]);
        String said = out.toString();
        assertTrue(said, said.contains("Drawing [TinyUmbrella: Verifying Libraries...]"));
        assertTrue(said, said.contains("Drawing [TinyUmbrella: Downloading...]"));
        assertFalse(said, said.contains("Unable to validate libraries..."));
        File lib = new File(home, ".shsh/.cache/lib-linux.jar");
        assertArrayEquals(Files.readAllBytes(new File(root, "data-host.example/lib-linux.jar").toPath()), FileUtil.readFile(lib));
        assertNotNull(ClassLoader.getSystemResource("lib.txt")); // the library is on the class path

        TestSupport.plug(devices, "udid-start.plist", TestSupport.device("udid-start", "Started", 51));
        File known = new File(home, ".shsh/.known_devices/udid-start.plist");
        TestSupport.await(known::exists);
    }
}
