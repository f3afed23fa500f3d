/*
 * Builds device info from caller-supplied values rather than from a device, filling the inherited
 * plist with a name, chip ID and hardware model, and marks it as a history device.
 */
package com.evmerex.fw;

import com.evmerex.util.plist.IntegerElement;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.StringElement;

public class CustomDeviceInfo extends DeviceInfo {
    public CustomDeviceInfo(String displayName, String ecid, DeviceHardware hw) {
        dinfo = new PList();
        dinfo.put("DeviceName", new StringElement(displayName));
        dinfo.put("UniqueChipID", new IntegerElement(ecid));
        dinfo.put("HardwareModel", new StringElement(hw.getHardwareModel()));
        // Hardware with a baseband gets an empty BasebandVersion entry.
        if (hw.hasBaseband())
            dinfo.put("BasebandVersion", new StringElement(""));

        isHistoryDevice = true;
    }

    @Override
    public String toString() {
        return getDeviceName();
    }
}
