/*
 * Tests DeviceHistoryService and PreferencesService against a fresh home folder that is set before
 * either singleton is created. Before each test, the known-devices folder is emptied, history is
 * reloaded from it, and the prefer-my-names preference is turned off. The tests cover saving and
 * reloading device files and lookups by UDID, IMEI and hash code. They also cover removal, name
 * preference on update, custom devices kept by ECID until they get a UDID, recovery device infos,
 * and preference defaults and persistence.
 */
package com.evmerex.service;

import com.evmerex.TestSupport;
import com.evmerex.TinyUmbrella;
import com.evmerex.fw.CustomDeviceInfo;
import com.evmerex.fw.DeviceHardware;
import com.evmerex.fw.DeviceInfo;
import com.evmerex.fw.RecoveryDeviceInfo;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.service.enums.PrefKeys;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Device history, preferences and the device infos they keep, in a private home folder.
 */
public class DeviceHistoryTest {
    private static File known;
    private static DeviceHistoryService history;
    private static PreferencesService prefs;

    @BeforeClass
    public static void privateHome() throws Exception {
        // TestSupport.home must run before getInstance, so the services see the new user.home and
        // preference root.
        known = new File(TestSupport.home(), ".shsh/.known_devices");
        prefs = PreferencesService.getInstance();
        history = DeviceHistoryService.getInstance();
    }

    @Before
    public void clear() {
        for (File f : known.listFiles()) f.delete();
        history.reload();
        prefs.set(PrefKeys.PREFER_MY_NAMES, "false");
    }

    @Test
    public void savesReloadsAndLooksUpDevices() {
        history.updateDevice(new DeviceInfo(TestSupport.device("udid-b", "beta", 11)));
        history.updateDevice(new DeviceInfo(TestSupport.device("udid-a", "Alpha", 12)));
        // Hash code 42 is linked to IMEI 3512, which device() gives to ECID 12, so the IMEI lookup
        // below finds udid-a.
        history.addDeviceHashcode(42, "3512");
        history.save();
        assertTrue(new File(known, "udid-a.plist").exists());

        history.reload();
        assertEquals("beta", new DeviceInfo(history.lookupDevice("udid-b")).getDeviceName());
        assertEquals("udid-a", new DeviceInfo(history.lookupDeviceByIMEI("3512")).getUDID());
        // An unknown IMEI gives an empty PList, not null.
        assertEquals(new PList(), history.lookupDeviceByIMEI("none"));
        assertEquals("3512", history.lookupDeviceByHashcode(42));
        assertEquals("3512", history.removeDeviceByHashcode(42));
        assertNull(history.lookupDeviceByHashcode(42));
        // Alpha comes first although beta was added first.
        assertEquals(Arrays.asList("Alpha", "beta"), names(history.getKnownDevices()));
    }

    @Test
    public void removedDevicesLoseTheirFiles() {
        history.updateDevice(new DeviceInfo(TestSupport.device("udid-gone", "gone", 13)));
        history.save();
        // removeHistory returns true only for a UDID it held; udid-never gives false.
        assertTrue(history.removeHistory("udid-gone"));
        assertFalse(history.removeHistory("udid-never"));
        assertTrue(history.getKnownDevices().isEmpty());
        history.save();
        assertFalse(new File(known, "udid-gone.plist").exists());
    }

    @Test
    public void myNamesWinOnlyWhenPreferred() {
        history.updateDevice(new DeviceInfo(TestSupport.device("udid-n", "My Phone", 14)));
        // The two-argument update takes the new name unless PREFER_MY_NAMES reads as true, in
        // which case the stored name is kept.
        history.updateDevice("udid-n", TestSupport.device("udid-n", "iPhone", 14));
        assertEquals("iPhone", new DeviceInfo(history.lookupDevice("udid-n")).getDeviceName());

        history.updateDevice(new DeviceInfo(TestSupport.device("udid-n", "My Phone", 14)));
        // The value yes also reads as true here.
        prefs.set(PrefKeys.PREFER_MY_NAMES, "yes");
        history.updateDevice("udid-n", TestSupport.device("udid-n", "iPhone", 14));
        assertEquals("My Phone", new DeviceInfo(history.lookupDevice("udid-n")).getDeviceName());
    }

    @Test
    public void customDevicesAreKeptByEcidUntilTheyHaveAUdid() {
        CustomDeviceInfo custom = new CustomDeviceInfo("Custom", "15", DeviceHardware.get("N90AP", true));
        assertEquals("N90AP", custom.getPList().get("HardwareModel").asString());
        assertTrue(custom.getPList().containsKey("BasebandVersion"));
        assertFalse(new CustomDeviceInfo("Pod", "16", DeviceHardware.get("n81ap", false)).getPList().containsKey("BasebandVersion"));
        assertEquals(DeviceHardware.INVALID, DeviceHardware.get("N81AP", true));
        assertEquals(DeviceHardware.iPod4G, DeviceHardware.get("N81AP"));

        // With no UDID yet, the custom device is not valid, so history keys it by its ECID 15 and
        // stores the very same PList object.
        assertFalse(custom.isValid());
        history.updateDevice(custom);
        assertSame(custom.getPList(), history.lookupDevice("15"));
        assertEquals("Custom", history.deviceExists(new CustomDeviceInfo("Other", "15", DeviceHardware.iPhone4)).getDeviceName());
        assertNull(history.deviceExists(new CustomDeviceInfo("Other", "99", DeviceHardware.iPhone4)));
        history.save();
        assertTrue(new File(known, "15.plist").exists());

        // Adding a UDID moves the entry: the next save writes udid-15.plist and removes 15.plist.
        custom.getPList().putString("UniqueDeviceID", "udid-15");
        history.save();
        assertTrue(new File(known, "udid-15.plist").exists());
        assertFalse(new File(known, "15.plist").exists());
        history.reload();
        assertNotNull(history.lookupDevice("udid-15"));
    }

    @Test
    public void recoveryDevicesTakeTheirHistoryEntry() {
        // A dynamic proxy implements IRecoveryDevice, with getECID returning 17 and every other
        // method returning null.
        IRecoveryDevice rdev = (IRecoveryDevice) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IRecoveryDevice.class}, (proxy, method, args) -> method.getName().equals("getECID") ? 17L : null);
        // With no history for IMEI 3517, the info falls back to the ECID as the name and the IMEI
        // as the UDID.
        RecoveryDeviceInfo unknown = new RecoveryDeviceInfo(rdev, history.lookupDeviceByIMEI("3517"), "3517");
        assertEquals("17", unknown.getDeviceName());
        assertEquals("3517", unknown.getUDID());
        assertSame(rdev, unknown.getRecoveryDevice());

        // device() gives ECID 17 the IMEI 3517, so this entry now matches the lookup.
        history.updateDevice(new DeviceInfo(TestSupport.device("udid-r", "Known", 17)));
        RecoveryDeviceInfo known = new RecoveryDeviceInfo(rdev, history.lookupDeviceByIMEI("3517"), "3517");
        assertEquals("Known", known.getDeviceName());
        assertEquals("udid-r", known.getUDID());
        // getECID(16) writes ECID 17 in base 16, giving 11.
        assertEquals("11", known.getECID(16));
    }

    @Test
    public void preferencesHaveDefaultsAndPersist() throws Exception {
        // SAVE_DIRECTORY defaults to .shsh under the home set in privateHome.
        assertEquals(shshDir().getAbsolutePath(), PrefKeys.SAVE_DIRECTORY.getDefault());
        for (PrefKeys key : PrefKeys.values()) assertEquals(key.getDefault(), prefs.get(key));
        assertFalse(prefs.getBoolean(PrefKeys.PREFER_MY_NAMES));
        // Each of these spellings reads as true, so the check accepts more than
        // Boolean.parseBoolean does.
        for (String yes : new String[]{"true", "ON", "1", "Enabled"}) {
            prefs.set(PrefKeys.PREFER_MY_NAMES, yes);
            assertTrue(prefs.getBoolean(PrefKeys.PREFER_MY_NAMES));
        }
        prefs.set(PrefKeys.PREFER_MY_NAMES, "");
        assertFalse(prefs.getBoolean(PrefKeys.PREFER_MY_NAMES));

        prefs.set(PrefKeys.PREFER_MY_NAMES, "on");
        // set changes only the service's copy; the Java preferences node holds the value only
        // after save.
        Preferences node = Preferences.userNodeForPackage(TinyUmbrella.class);
        assertNull(node.get("PREFER_MY_NAMES", null));
        prefs.save();
        assertEquals("on", node.get("PREFER_MY_NAMES", null));
    }

    private static File shshDir() {
        return new File(System.getProperty("user.home"), ".shsh");
    }

    private static List<String> names(List<DeviceInfo> infos) {
        List<String> names = new ArrayList<String>();
        for (DeviceInfo info : infos) names.add(info.getDeviceName());
        return names;
    }
}
