/*
 * Runs DeviceListenerService with the Linux device library over files in the watched folder and
 * checks the events it sends to one shared Recorder. The class set-up starts the service once and
 * waits until the registry holds a LinuxDeviceLibrary, so every test shares the listener and the
 * queue. An event that one test leaves unread would reach the next test. Further tests stop and
 * restart the service, check that native strings read through pplist_t do not pile up in malloc,
 * and check that a device absent from the folder gets no connect.
 */
package com.evmerex.jna.idevice;

import com.evmerex.TestSupport;
import com.evmerex.jna.cf.LinPropertyList;
import com.evmerex.jna.idevice.linux.LinuxDevice;
import com.evmerex.jna.idevice.linux.LinuxDeviceLibrary;
import com.evmerex.jna.md.LinMDLibrary;
import com.evmerex.service.DeviceListenerService;
import com.evmerex.util.plist.PList;
import com.sun.jna.Function;
import com.sun.jna.Structure;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * DeviceListenerService and the real LinuxDeviceLibrary over the libimobiledevice stand-in.
 */
public class LinuxDeviceTest {
    private static File devices;
    private static TestSupport.Recorder recorder = new TestSupport.Recorder();

    @BeforeClass
    public static void listen() throws Exception {
        TestSupport.home();
        devices = TestSupport.devices();
        DeviceListenerService.getInstance().setNotificationHandler(recorder);
        DeviceListenerService.getInstance().startService();
        TestSupport.await(() -> DeviceLibraryRegistry.getDeviceLibrary() instanceof LinuxDeviceLibrary);
    }

    @Test
    public void valuesArriveOnConnectAndReturnOnDisconnect() throws Exception {
        PList values = TestSupport.device("udid-linux", "Linux Phone", 21);
        File file = TestSupport.plug(devices, "udid-linux.plist", values);
        Object[] connected = recorder.next("connected");
        assertTrue(connected[1] instanceof LinuxDevice);
        assertEquals(values, connected[2]);
        IDevice device = (IDevice) connected[1];
        assertEquals(values, device.getDeviceInfo());
        assertEquals(0, device.getBuffer().capacity());

        assertTrue(file.delete());
        Object[] disconnected = recorder.next("disconnected");
        // The disconnect carries no device object, only the values recorded at connect.
        assertNull(disconnected[1]);
        assertEquals(values, disconnected[2]);
        assertNull(device.getDeviceInfo()); // the device is gone
        device.releaseDevice();
    }

    @Test
    public void enteringRecoveryDisconnects() throws Exception {
        PList values = TestSupport.device("udid-recovery", "Going Down", 22);
        TestSupport.plug(devices, "udid-recovery.plist", values);
        IDevice device = (IDevice) recorder.next("connected")[1];
        assertTrue(device.enterRecovery());
        assertEquals(values, recorder.next("disconnected")[2]);
    }

    @Test
    public void theServiceStopsAndStartsAgain() throws Exception {
        DeviceListenerService service = DeviceListenerService.getInstance();
        // stopped once it listens: JNA's first load may swallow an earlier interrupt
        TestSupport.plug(devices, "udid-before.plist", TestSupport.device("udid-before", "Before", 24));
        // Waiting for this connect shows the listening thread is running before it is stopped.
        recorder.next("connected");
        long start = System.currentTimeMillis();
        service.stopService();
        // The stop call must return within 5 s of being made.
        assertTrue("the listening thread outlived its stop", System.currentTimeMillis() - start < 5000);
        service.startService();
        PList values = TestSupport.device("udid-again", "Again", 23);
        TestSupport.plug(devices, "udid-again.plist", values);
        assertEquals(values, recorder.next("connected")[2]);
    }

    @Test
    public void stringValuesAreFreedOnceRead() {
        // A 100000-char string read 2000 times would leave about 200 MB if each native copy stayed
        // allocated, so growth under 50 MB shows the copies are freed.
        char[] chars = new char[100000];
        Arrays.fill(chars, 'x');
        String text = new String(chars);
        LinPropertyList.pplist_t node = new LinPropertyList.pplist_t();
        node.setValue(LinPropertyList.INSTANCE.plist_new_string(text));
        long before = mallocated();
        for (int i = 0; i < 2000; i++) assertEquals(text, node.getString());
        assertTrue("native copies kept", mallocated() - before < 50000000L);
        // The node itself is freed by the test, after the measurement.
        LinPropertyList.INSTANCE.plist_free(node.getPList());
    }

    /**
     * Bytes that glibc's malloc holds for the program, from mallinfo2.
     */
    private static long mallocated() {
        MallInfo info = (MallInfo) Function.getFunction("c", "mallinfo2").invoke(MallInfo.class, new Object[0]);
        // Bytes in use are uordblks for ordinary allocated chunks plus hblkhd for mmapped ones;
        // mallinfo2 is called through JNA and returns the struct by value.
        return info.uordblks + info.hblkhd;
    }

    /**
     * The field order and 64-bit long fields follow glibc's struct mallinfo2, whose members are
     * size_t.
     */
    @Structure.FieldOrder({"arena", "ordblks", "smblks", "hblks", "hblkhd", "usmblks", "fsmblks", "uordblks",
            "fordblks", "keepcost"})
    public static class MallInfo extends Structure implements Structure.ByValue {
        public long arena, ordblks, smblks, hblks, hblkhd, usmblks, fsmblks, uordblks, fordblks, keepcost;
    }

    @Test
    public void aDeviceNotInTheListGetsNoHandshake() throws Exception {
        LinuxDeviceLibrary lib = (LinuxDeviceLibrary) DeviceLibraryRegistry.getDeviceLibrary();
        LinMDLibrary.idevice_event_t event = new LinMDLibrary.idevice_event_t();
        // In libimobiledevice's numbering, 1 is add and 2 is remove; an add for a UDID with no
        // file must send nothing, which is checked by 500 ms of silence.
        event.event = 1;
        event.uuid = "udid-elsewhere";
        lib.invoke(event, null);
        assertNull(recorder.poll(500));
        event.event = 2;
        lib.invoke(event, null);
        // The remove still produces a disconnect, with null values because none were recorded.
        assertNull(recorder.next("disconnected")[2]);
    }
}
