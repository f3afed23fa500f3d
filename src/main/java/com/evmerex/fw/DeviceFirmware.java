/*
 * Loads a plist class resource once, at class initialization, into a static field; any failure is
 * logged and leaves the field null.
 */
package com.evmerex.fw;

import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;

import java.util.logging.Logger;

public class DeviceFirmware {
    private static Logger log = Logger.getLogger("DeviceFirmware");
    private static PList _data;
    
    static {
        try {
            _data = JPListUtil.buildPList(DeviceFirmware.class.getResourceAsStream(""));
        } catch (Exception ex) {
            log.info("Error loading backing firmware bundles");
        }
    }
}
