package com.evmerex.jna.idevice;

import com.evmerex.TestSupport;
import com.evmerex.jna.idevice.linux.LinuxDevice;
import com.evmerex.jna.idevice.linux.LinuxDeviceLibrary;
import com.evmerex.jna.md.LinMDLibrary;
import com.evmerex.service.DeviceListenerService;
import com.evmerex.util.plist.PList;

import java.io.File;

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
    public void aDeviceNotInTheListGetsNoHandshake() throws Exception {
        LinuxDeviceLibrary lib = (LinuxDeviceLibrary) DeviceLibraryRegistry.getDeviceLibrary();
        LinMDLibrary.idevice_event_t event = new LinMDLibrary.idevice_event_t();
        event.event = 1;
        event.uuid = "udid-elsewhere";
        lib.invoke(event, null);
        assertNull(recorder.poll(500));
        event.event = 2;
        lib.invoke(event, null);
        assertNull(recorder.next("disconnected")[2]);
    }
}
