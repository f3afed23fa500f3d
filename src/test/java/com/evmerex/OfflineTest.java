/*
 * Checks how the program behaves when no outside host answers. Before any test runs, unreachable
 * gives the JVM a fresh home, points both http and https proxying at a port that was just closed,
 * and captures standard output. One test expects the start to report that the libraries could not
 * be validated and still record a plugged device. The other expects the bundle service's class
 * initialisation to fail with the fetch message.
 */
package com.evmerex;

import com.evmerex.service.BuildManifestService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * With the outside hosts unreachable (the proxies point at a closed port).
 */
public class OfflineTest {
    private static File home;
    private static ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void unreachable() throws Exception {
        home = TestSupport.home();
        // Opening port 0 and then closing it yields a port number that nothing listens on, so
        // every proxied connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setOut(new PrintStream(out, true));
    }

    @Test
    public void theStartGoesOnWithoutValidLibraries() throws Exception {
        File devices = TestSupport.devices();
        TinyLoader.main(new String[0]);
        assertTrue(out.toString(), out.toString().contains("Drawing [Unable to validate libraries...]"));

        TestSupport.plug(devices, "udid-offline.plist", TestSupport.device("udid-offline", "Offline", 61));
        File known = new File(home, ".shsh/.known_devices/udid-offline.plist");
        TestSupport.await(known::exists);
    }

    @Test
    public void bundlesCannotBeFetched() {
        try {
            BuildManifestService.getInstance();
            fail("bundles fetched");
        } catch (ExceptionInInitializerError e) {
            assertEquals("Unable to fetch bundles...", e.getCause().getMessage());
        }
    }
}
