/*
 * Drives an OSXDeviceLibrary built directly, without the listener service, and checks that a
 * normal, a recovery and a DFU device each produce their connect and disconnect events.
 * addNotificationHandler keeps running the run loop on the thread that calls it, so it gets its
 * own thread. That thread is a daemon so the JVM can exit when the tests end.
 */
package com.evmerex.jna.idevice;

import com.evmerex.TestSupport;
import com.evmerex.jna.idevice.osx.OSXDFUDevice;
import com.evmerex.jna.idevice.osx.OSXDevice;
import com.evmerex.jna.idevice.osx.OSXDeviceLibrary;
import com.evmerex.jna.idevice.osx.OSXRecoveryDevice;
import com.evmerex.service.DeviceHistoryService;
import com.evmerex.util.plist.DictionaryElement;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.StringElement;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * OSXDeviceLibrary, created directly, over the MobileDevice and CoreFoundation stand-in; it runs
 * the run loop on its own thread.
 */
public class OSXDeviceTest {
    static File devices;
    static TestSupport.Recorder recorder = new TestSupport.Recorder();

    @BeforeClass
    public static void listen() throws Exception {
        TestSupport.home();
        devices = TestSupport.devices();
        Thread runLoop = new Thread(() -> new OSXDeviceLibrary().addNotificationHandler(recorder));
        runLoop.setDaemon(true);
        runLoop.start();
    }

    @Test
    public void devicesOfEveryModeConnectAndDisconnect() throws Exception {
        PList values = TestSupport.device("udid-mac", "Mac Phone", 41);
        // A nested dictionary checks that values cross the native conversion with their structure
        // intact, not flattened into strings.
        values.putPath("ActivationInfo/ActivationState", new StringElement("Activated"));
        File file = TestSupport.plug(devices, "udid-mac.plist", values);
        Object[] connected = recorder.next("connected");
        assertTrue(connected[1] instanceof OSXDevice);
        PList info = (PList) connected[2];
        assertTrue(info.get("ActivationInfo") instanceof DictionaryElement);
        assertEquals(values, info);
        // The connect also stores the values in device history, where they can be looked up by
        // UDID.
        assertEquals(values, DeviceHistoryService.getInstance().lookupDevice("udid-mac"));
        assertTrue(file.delete());
        Object[] disconnected = recorder.next("disconnected");
        assertTrue(disconnected[1] instanceof OSXDevice);
        assertEquals(values, disconnected[2]);

        // Recovery values are shared with WinDeviceTest, and the serial number there is SN
        // followed by the ECID.
        file = TestSupport.plug(devices, "r42.recovery", WinDeviceTest.recoveryValues(42));
        IRecoveryDevice recovery = (IRecoveryDevice) recorder.next("recovery connected")[1];
        assertTrue(recovery instanceof OSXRecoveryDevice);
        assertEquals("SN42", recovery.getSerialNumber());
        assertTrue(file.delete());
        recorder.next("recovery disconnected");

        file = TestSupport.plug(devices, "d43.dfu", JPListUtil.buildPList("<plist><dict><key>ECID</key><integer>43</integer></dict></plist>"));
        IDfuDevice dfu = (IDfuDevice) recorder.next("dfu connected")[1];
        assertTrue(dfu instanceof OSXDFUDevice);
        // The DFU device's ECID is read from the ECID key of the plugged file's values.
        assertEquals(43, dfu.getECID());
        assertTrue(file.delete());
        recorder.next("dfu disconnected");
    }
}
