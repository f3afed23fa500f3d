package com.evmerex.fw;

import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.StringElement;

/**
 * A device's values as lockdownd gives them (UniqueDeviceID, UniqueChipID, DeviceName...).
 */
public class DeviceInfo {
    protected PList dinfo;
    protected boolean isHistoryDevice;

    protected DeviceInfo() {
    }

    public DeviceInfo(PList dinfo) {
        this(dinfo, false);
    }

    public DeviceInfo(PList dinfo, boolean isHistoryDevice) {
        this.dinfo = dinfo;
        this.isHistoryDevice = isHistoryDevice;
    }

    /**
     * Valid once the device has a UDID; a custom or recovery device may only have its ECID.
     */
    public boolean isValid() {
        return dinfo.containsKey("UniqueDeviceID") && dinfo.get("UniqueDeviceID").asString().length() > 0;
    }

    public String getUDID() {
        return dinfo.containsKey("UniqueDeviceID") ? dinfo.get("UniqueDeviceID").asString() : "";
    }

    public String getECID(int radix) {
        return dinfo.containsKey("UniqueChipID") ? Long.toString(dinfo.get("UniqueChipID").asLong(), radix) : "";
    }

    public String getDeviceName() {
        return dinfo.containsKey("DeviceName") ? dinfo.get("DeviceName").asString() : "";
    }

    public void setDeviceName(String name) {
        dinfo.put("DeviceName", new StringElement(name));
    }

    public PList getPList() {
        return dinfo;
    }
}
