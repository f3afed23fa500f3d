/*
 * Helpers shared by the tests. home and web change JVM-wide system properties, so a test class
 * calls home before any service class loads and calls web before its first connection. devices and
 * plug manage the folder that the device library watches, and device builds the plist values a
 * plugged device reports. await polls a condition, and Recorder queues notification callbacks so a
 * test can take them one at a time in arrival order.
 */
package com.evmerex;

import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.idevice.IDeviceNotificationHandler;
import com.evmerex.jna.idevice.IDfuDevice;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.XMLPListSerializer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.web.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Shared set-up: a private home and preference store, the web and device stand-ins.
 */
public class TestSupport {

    /**
     * Points user.home (and so SAVE_DIRECTORY) and java.util.prefs at a new folder; call it before
     * any service class loads.
     */
    public static File home() throws IOException {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.util.prefs.userRoot", new File(home, ".prefs").getPath());
        return home;
    }

    /**
     * Starts the web stand-in on a free port and points this JVM's proxies and trust store at it.
     */
    public static ServerSocket web(File root) throws Exception {
        // The same file is handed to WebStub.start and then named as the JVM trust store, so https
        // connections through the proxy accept the server's certificate.
        File store = new File("target/web-truststore.p12");
        // Port 0 asks for any free port; the port actually chosen is read back from the socket for
        // the proxy settings.
        ServerSocket server = WebStub.start(root, 0, store);
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return server;
    }

    /**
     * The device stand-in's folder, emptied.
     */
    public static File devices() {
        // DEVICE_STUB_DIR must be set in the environment; if it is absent, getenv returns null and
        // new File throws NullPointerException.
        File dir = new File(System.getenv("DEVICE_STUB_DIR"));
        dir.mkdirs();
        // Only entries directly inside the folder are deleted; a subfolder that is not empty
        // stays.
        for (File f : dir.listFiles()) f.delete();
        return dir;
    }

    /**
     * Plugs a device in: its file appears whole, as the stand-in expects.
     */
    public static File plug(File dir, String name, PList values) throws IOException {
        // The rename is what makes the named file appear, so a watcher never sees half-written XML
        // under that name; a failed rename fails the test.
        File tmp = new File(dir, name + ".tmp");
        Files.write(tmp.toPath(), XMLPListSerializer.get().serialize(values).getBytes("UTF-8"));
        File file = new File(dir, name);
        assertTrue(tmp.renameTo(file));
        return file;
    }

    /**
     * Builds the XML by concatenation, so udid and name must hold no markup characters; the IMEI
     * is 35 followed by the ECID, so ecid 21 gives 3521.
     */
    public static PList device(String udid, String name, long ecid) {
        return JPListUtil.buildPList("<plist><dict><key>UniqueDeviceID</key><string>" + udid
                + "</string><key>DeviceName</key><string>" + name + "</string><key>UniqueChipID</key><integer>"
                + ecid + "</integer><key>InternationalMobileEquipmentIdentity</key><string>35" + ecid
                + "</string></dict></plist>");
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and fails once 10 s pass with the condition still false; an exception
        // from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Keeps every device event in order: {kind, device, values}.
     */
    public static class Recorder implements IDeviceNotificationHandler {
        /**
         * An unbounded queue, so callbacks from device threads never block while the test thread
         * takes events with a timeout.
         */
        private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

        public Object[] next(String kind) throws InterruptedException {
            // Waits at most 10 s; a null event fails with the expected kind in the message, and an
            // event of another kind fails on the comparison.
            Object[] event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + kind + " event", event);
            assertEquals(kind, event[0]);
            return event;
        }

        public Object[] poll(long millis) throws InterruptedException {
            // Returns null instead of failing when nothing arrives, so a test can check that no
            // event came.
            return events.poll(millis, TimeUnit.MILLISECONDS);
        }

        public void onDeviceConnected(IDevice device, PList ddict) {
            events.add(new Object[]{"connected", device, ddict});
        }

        public void onDeviceDisconnected(IDevice device, PList ddict) {
            events.add(new Object[]{"disconnected", device, ddict});
        }

        public void onRecoveryDeviceConnected(IRecoveryDevice device) {
            events.add(new Object[]{"recovery connected", device});
        }

        public void onRecoveryDeviceDisconnected(IRecoveryDevice device) {
            events.add(new Object[]{"recovery disconnected", device});
        }

        public void onDFUDeviceConnected(IDfuDevice device) {
            events.add(new Object[]{"dfu connected", device});
        }

        public void onDFUDeviceDisconnected(IDfuDevice device) {
            events.add(new Object[]{"dfu disconnected", device});
        }
    }
}
