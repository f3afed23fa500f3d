/*
 * Wraps an IRecoveryDevice together with its info plist. When the inherited validity check rejects
 * that plist, a minimal one is built from the device's ECID and the given imei string, and the
 * device is not marked as a history device.
 */
package com.evmerex.fw;

import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.util.plist.IntegerElement;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.StringElement;

public class RecoveryDeviceInfo extends DeviceInfo {
    private IRecoveryDevice recoveryDevice;

    public RecoveryDeviceInfo(IRecoveryDevice rdev, PList info, String imei) {
        super(info, true);
        if (!isValid()) {
            this.dinfo = new PList();
            dinfo.put("DeviceName", new StringElement(rdev.getECID()+""));
            dinfo.put("UniqueDeviceID", new StringElement(imei));
            dinfo.put("UniqueChipID", new IntegerElement(rdev.getECID()));

            isHistoryDevice=false;
        }

        this.recoveryDevice = rdev;
    }

    public IRecoveryDevice getRecoveryDevice() {
        return recoveryDevice;
    }
}
