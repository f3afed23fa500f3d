/*
 * Drives a WinDeviceLibrary built directly in the class set-up and checks normal, recovery and DFU
 * devices against the values written into the watched folder. All three tests read one Recorder in
 * order, and each consumes every event it causes, so the queue is empty when the next test starts.
 * recoveryValues builds the values for a recovery device and is also used by OSXDeviceTest.
 */
package com.evmerex.jna.idevice;

import com.evmerex.TestSupport;
import com.evmerex.jna.idevice.win.WinDFUDevice;
import com.evmerex.jna.idevice.win.WinDevice;
import com.evmerex.jna.idevice.win.WinDeviceLibrary;
import com.evmerex.jna.idevice.win.WinRecoveryDevice;
import com.evmerex.service.DeviceHistoryService;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * WinDeviceLibrary, created directly, over the MobileDevice and CoreFoundation stand-in.
 */
public class WinDeviceTest {
    static File devices;
    static TestSupport.Recorder recorder = new TestSupport.Recorder();
    static WinDeviceLibrary library;

    @BeforeClass
    public static void listen() throws Exception {
        TestSupport.home();
        devices = TestSupport.devices();
        library = new WinDeviceLibrary();
        library.addNotificationHandler(recorder);
    }

    /**
     * The serial number is SN plus the ECID and the IMEI is 35 plus the ECID, so ecid 32 gives
     * SN32 and 3532; the product numbers and build version are fixed.
     */
    static PList recoveryValues(long ecid) {
        return JPListUtil.buildPList("<plist><dict><key>SerialNumber</key><string>SN" + ecid + "</string>"
                + "<key>IMEI</key><string>35" + ecid + "</string><key>ECID</key><integer>" + ecid + "</integer>"
                + "<key>ProductType</key><integer>4640</integer><key>ProductID</key><integer>4737</integer>"
                + "<key>BuildVersion</key><integer>11</integer></dict></plist>");
    }

    @Test
    public void normalDevicesConnectIntoHistoryAndEnterRecovery() throws Exception {
        PList values = TestSupport.device("udid-win", "Win Phone", 31);
        TestSupport.plug(devices, "udid-win.plist", values);
        Object[] connected = recorder.next("connected");
        assertTrue(connected[1] instanceof WinDevice);
        assertEquals(values, connected[2]);
        assertEquals(values, DeviceHistoryService.getInstance().lookupDevice("udid-win"));
        IDevice device = (IDevice) connected[1];
        assertEquals(values, device.getDeviceInfo());
        // Unlike the Linux device, the Windows device has a buffer with room in it.
        assertTrue(device.getBuffer().capacity() > 0);

        // Entering recovery removes the normal device, and the disconnect carries no device object
        // but does carry the values from connect.
        assertTrue(device.enterRecovery());
        Object[] disconnected = recorder.next("disconnected");
        assertNull(disconnected[1]);
        assertEquals(values, disconnected[2]);
        device.releaseDevice();
    }

    @Test
    public void recoveryDevicesAnswerAndLeave() throws Exception {
        TestSupport.plug(devices, "r32.recovery", recoveryValues(32));
        IRecoveryDevice device = (IRecoveryDevice) recorder.next("recovery connected")[1];
        assertTrue(device instanceof WinRecoveryDevice);
        assertEquals("SN32", device.getSerialNumber());
        assertEquals("iDevice:SN32", device.toString());
        assertEquals("3532", device.getIMEI());
        assertEquals(32, device.getECID());
        assertEquals(4640, device.getProductType());
        assertEquals(4737, device.getProductID());
        assertEquals(11, device.getSoftwareBuildVersion());
        assertTrue(device.getBuffer().capacity() > 0);

        device.reboot(); // without auto-boot it comes back in recovery
        // The reboot shows as a disconnect for the same ECID, followed by a new recovery connect.
        assertEquals(32, ((IRecoveryDevice) recorder.next("recovery disconnected")[1]).getECID());
        recorder.next("recovery connected");
        // exitRecovery succeeds once and produces a disconnect; a second call returns false with
        // the device gone.
        assertTrue(device.exitRecovery());
        recorder.next("recovery disconnected");
        assertFalse(device.exitRecovery());
    }

    @Test
    public void dfuDevicesComeAndGo() throws Exception {
        File file = TestSupport.plug(devices, "d33.dfu", JPListUtil.buildPList("<plist><dict><key>ECID</key><integer>33</integer></dict></plist>"));
        IDfuDevice device = (IDfuDevice) recorder.next("dfu connected")[1];
        assertTrue(device instanceof WinDFUDevice);
        assertEquals(33, device.getECID());
        assertTrue(file.delete());
        // The disconnect event carries a DFU device with the same ECID as the one that connected.
        assertEquals(33, ((IDfuDevice) recorder.next("dfu disconnected")[1]).getECID());
    }
}
