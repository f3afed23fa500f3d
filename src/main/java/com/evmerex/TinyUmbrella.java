/*
 * Starts the program's device handling. It applies the platform look and feel, installs a
 * notification handler on the shared listener service, and then starts that service. A normal-mode
 * connection becomes a DeviceInfo that is stored in the device history and saved. A recovery-mode
 * connection is matched to a history record through its IMEI. Every other event is only logged.
 */
package com.evmerex;

import com.evmerex.fw.DeviceInfo;
import com.evmerex.fw.RecoveryDeviceInfo;
import com.evmerex.jna.idevice.DeviceNotificationAdapter;
import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.idevice.IDfuDevice;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.os.UIHandlerManager;
import com.evmerex.service.DeviceHistoryService;
import com.evmerex.service.DeviceListenerService;
import com.evmerex.util.plist.PList;

import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * The main class, started by TinyLoader once the libraries are checked.
 */
public class TinyUmbrella {
    private static Logger log = Logger.getLogger("TinyUmbrella");
    /**
     * One history instance is shared by the connect callbacks below, which both update it and read
     * from it.
     */
    private static DeviceHistoryService history = DeviceHistoryService.getInstance();

    /**
     * Sets the platform look and feel and starts listening for devices, recording each one that
     * connects in the device history.
     */
    static void load() {
        // A failure here is only logged, so device listening still starts with the default look
        // and feel.
        try {
            UIManager.setLookAndFeel(UIHandlerManager.getSystemUIHandler().getLookAndFeel());
        } catch (Exception e) {
            log.warning("Unable to set look and feel - " + e);
        }

        DeviceListenerService listener = DeviceListenerService.getInstance();
        listener.setNotificationHandler(new DeviceNotificationAdapter() {
            @Override
            public void onDeviceConnected(IDevice device, PList deviceInfo) {
                DeviceInfo info = new DeviceInfo(deviceInfo);
                log.info("Device connected: " + info.getDeviceName() + " [" + info.getUDID() + "]");
                history.updateDevice(info);
                // Saved after every update, so the stored history includes this device before the
                // next event arrives.
                history.save();
            }

            @Override
            public void onDeviceDisconnected(IDevice device, PList deviceInfo) {
                // The info dictionary may be null on disconnect; the log then says unknown instead
                // of building a DeviceInfo.
                log.info("Device disconnected: " + (deviceInfo == null ? "unknown" : new DeviceInfo(deviceInfo).getUDID()));
            }

            @Override
            public void onRecoveryDeviceConnected(IRecoveryDevice recovery) {
                String imei = recovery.getIMEI();
                // The IMEI is used to look up a history record for this device, which is passed to
                // RecoveryDeviceInfo along with the live recovery handle.
                RecoveryDeviceInfo info = new RecoveryDeviceInfo(recovery, history.lookupDeviceByIMEI(imei), imei);
                log.info("Recovery device connected: " + info.getDeviceName() + " [" + info.getECID(16) + "]");
            }

            @Override
            public void onRecoveryDeviceDisconnected(IRecoveryDevice recovery) {
                log.info("Recovery device disconnected: " + recovery.getECID());
            }

            @Override
            public void onDFUDeviceConnected(IDfuDevice dfu) {
                log.info("DFU device connected: " + Long.toHexString(dfu.getECID()));
            }

            @Override
            public void onDFUDeviceDisconnected(IDfuDevice dfu) {
                log.info("DFU device disconnected: " + Long.toHexString(dfu.getECID()));
            }
        });
        // Called only after the handler is set, so the running service has a handler from the
        // start.
        listener.startService();
    }
}
