package com.evmerex.service;

import com.evmerex.TestSupport;
import com.evmerex.util.FileUtil;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The version catalogue and the bundles cache, fetched from their fixed addresses through the web
 * stand-in.
 */
public class WebServicesTest {
    private static File home;
    private static File root;

    @BeforeClass
    public static void serve() throws Exception {
        home = TestSupport.home();
        root = Files.createTempDirectory("web").toFile();
        TestSupport.web(root);
    }

    private static File write(String path, String plist) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), JPListUtil.serialize(JPListUtil.buildPList(plist)).array());
        return file;
    }

    @Test
    public void catalogueIsFetchedOnceAndAnEmptyAnswerAgain() throws Exception {
        AppleWebService apple = AppleWebService.getInstance();
        try {
            apple.getCurrentMacVersion();
            fail("nothing served yet");
        } catch (RuntimeException expected) {
            assertEquals("Unable to fetch versions...", expected.getMessage());
        }

        File catalogue = write("s.mzstatic.com/version", "<plist><dict>"
                + "<key>iTunesMacVersion</key><string>11.1.5</string><key>iTunesWindowsVersion</key><string>11.1.6</string>"
                + "<key>MobileDeviceProductTypes</key><dict><key>DFU</key><dict><key>8720</key><string>iPhone3,1</string></dict>"
                + "<key>Recovery</key><dict><key>4640</key><string>iPhone3,1</string></dict></dict>"
                + "<key>MobileDeviceMajorVersionsByProductType</key><dict><key>iPhone3,1</key><dict/><key>iPod4,1</key><dict/></dict>"
                + "<key>MobileDeviceSoftwareVersionsByVersion</key><dict>"
                + "<key>5</key><dict><key>MobileDeviceSoftwareVersions</key><dict/></dict>"
                + "<key>12</key><dict><key>MobileDeviceSoftwareVersions</key><dict><key>iPhone3,1</key><dict><key>Unknown</key>"
                + "<dict><key>Universal</key><dict><key>Restore</key><dict><key>FirmwareURL</key><string>http://fw/7.1.ipsw</string>"
                + "</dict></dict></dict></dict></dict></dict></dict></dict></plist>");
        assertEquals("11.1.5", apple.getCurrentMacVersion());
        assertTrue(catalogue.delete()); // answered from the cache from now on
        assertEquals("11.1.6", apple.getCurrentWindowsVersion());
        assertEquals("iPhone3,1", apple.getDFUProductTypes().get("8720").asString());
        assertEquals("iPhone3,1", apple.getRecoveryProductTypes().get("4640").asString());
        assertEquals(new HashSet<String>(Arrays.asList("iPhone3,1", "iPod4,1")), apple.getDevices());
        assertTrue(apple.getCurrentSoftwareVersions().containsKey("iPhone3,1"));
        assertEquals("http://fw/7.1.ipsw", apple.getCurrentFirmwareUrlForDevice("iPhone3,1"));
    }

    @Test
    public void bundlesAreCachedBinaryAndGzipped() throws Exception {
        write("updates.example/downloads/bundles/bundles.plist",
                "<plist><dict><key>iPhone3,1</key><dict><key>11D167</key><string>bundle</string></dict></dict></plist>");
        new File(home, ".shsh/.cache").mkdirs(); // as the loader leaves it
        BuildManifestService.getInstance();
        byte[] cached = FileUtil.readFile(new File(home, ".shsh/.cache/bundles.dat"));
        assertEquals((byte) 0x1f, cached[0]);
        assertEquals((byte) 0x8b, cached[1]);
        assertEquals("bplist00", new String(FileUtil.gunzip(cached), 0, 8));
        PList bundles = JPListUtil.buildPList(cached);
        assertEquals("bundle", bundles.getPath("iPhone3,1/11D167").asString());
    }
}
