/*
 * Binds the native Apple device library and describes its structures, so Java can receive device
 * events and act on devices. AMDeviceNotificationSubscribe covers normal-mode devices, and
 * AMRestoreRegisterForDeviceNotifications covers recovery and DFU devices. The callbacks hand over
 * am_device or am_recovery_device structures, whose helper methods call back into INSTANCE. Each
 * structure's field order and array sizes set its native layout, so they must match the library's
 * memory exactly.
 */
package com.evmerex.jna.md;

import com.evmerex.jna.cf.CFDictionary;
import com.evmerex.jna.cf.CFString;
import com.evmerex.jna.cf.CFType;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.ByteBuffer;

/**
 * JNA mapping of Apple's MobileDevice library (iTunesMobileDevice on Windows, the MobileDevice
 * framework on macOS). Functions return 0 on success.
 */
public interface MDLibrary extends Library {
    /**
     * Windows and other platforms load the library by name; macOS needs the full path of the
     * private framework binary.
     */
    MDLibrary INSTANCE = Native.load(Platform.isWindows() ? "iTunesMobileDevice"
            : Platform.isMac() ? "/System/Library/PrivateFrameworks/MobileDevice.framework/MobileDevice"
            : "MobileDevice", MDLibrary.class);

    /**
     * The array is the out parameter for the notification handle; the three ints carry no meaning
     * in this mapping.
     */
    int AMDeviceNotificationSubscribe(am_device_notification_callback callback, int unused0, int unused1,
                                      int unused2, am_device_notification.ByReference[] notification);

    /**
     * The native function tells the four callbacks apart only by position, so the order must stay
     * DFU connect, recovery connect, DFU disconnect, recovery disconnect.
     */
    int AMRestoreRegisterForDeviceNotifications(am_restore_device_notification_callback dfuConnect,
                                                am_restore_device_notification_callback recoveryConnect,
                                                am_restore_device_notification_callback dfuDisconnect,
                                                am_restore_device_notification_callback recoveryDisconnect,
                                                int unused, Pointer userInfo);

    int AMDeviceConnect(am_device device);

    int AMDeviceStartSession(am_device device);

    int AMDeviceDisconnect(am_device device);

    void AMDeviceRelease(am_device device);

    int AMDeviceEnterRecovery(am_device device);

    /**
     * A null key gives every value as one dictionary.
     */
    CFType AMDeviceCopyValue(am_device device, CFString domain, CFString key);

    CFString AMRecoveryModeDeviceCopySerialNumber(am_recovery_device device);

    CFString AMRecoveryModeDeviceCopyIMEI(am_recovery_device device);

    int AMRecoveryModeDeviceGetProductType(am_recovery_device device);

    int AMRecoveryModeDeviceGetProductID(am_recovery_device device);

    int AMRecoveryModeGetSoftwareBuildVersion(am_recovery_device device);

    /**
     * Returns the full 64-bit ECID, so the Java type is long rather than int.
     */
    long AMRecoveryModeDeviceGetECID(am_recovery_device device);

    int AMRecoveryModeDeviceSetAutoBoot(am_recovery_device device, byte autoBoot);

    int AMRecoveryModeDeviceReboot(am_recovery_device device);

    interface am_device_notification_callback extends Callback {
        void invoke(am_device_notification_callback_info info, Pointer arg);
    }

    interface am_restore_device_notification_callback extends Callback {
        void invoke(am_recovery_device device);
    }

    /**
     * msg: 1 connected, 2 disconnected, 3 unsubscribed.
     */
    @Structure.FieldOrder({"dev", "msg"})
    class am_device_notification_callback_info extends Structure {
        // A pointer to the native device structure, which JNA reads as an am_device when this
        // structure is read.
        public am_device.ByReference dev;
        public int msg;
    }

    @Structure.FieldOrder({"unknown0", "unknown1", "unknown2", "callback", "cookie"})
    class am_device_notification extends Structure {
        public int unknown0;
        public int unknown1;
        public int unknown2;
        public Pointer callback;
        public int cookie;

        public static class ByReference extends am_device_notification implements Structure.ByReference {
        }
    }

    /**
     * The byte arrays are created at fixed sizes because JNA takes an array field's length from
     * its value when it computes the layout.
     */
    @Structure.FieldOrder({"unknown0", "device_id", "product_id", "serial", "unknown1", "unknown2", "lockdown_conn", "unknown3"})
    class am_device extends Structure {
        public byte[] unknown0 = new byte[16];
        public int device_id;
        public int product_id;
        public Pointer serial;
        public int unknown1;
        public byte[] unknown2 = new byte[4];
        public int lockdown_conn;
        public byte[] unknown3 = new byte[8];

        public static class ByReference extends am_device implements Structure.ByReference {
        }

        public boolean enterRecovery() {
            return INSTANCE.AMDeviceEnterRecovery(this) == 0;
        }

        public CFType getValue(String key) {
            // The domain is always null. A null key is passed through as null to get the whole
            // value dictionary; any other key becomes a new CFString.
            return INSTANCE.AMDeviceCopyValue(this, null, key == null ? null : new CFString(key));
        }

        public CFDictionary getActivationInfo() {
            // Rewraps the returned value's pointer as a dictionary, so the ActivationInfo value
            // must really be a dictionary for CFDictionary.toPlist to work.
            return new CFDictionary(getValue("ActivationInfo").getPointer());
        }

        public ByteBuffer getBuffer() {
            // A view over the structure's native memory, size() bytes from its start, rather than
            // a copy.
            return getPointer().getByteBuffer(0, size());
        }
    }

    @Structure.FieldOrder({"unknown0", "callback", "user_info", "unknown1", "readwrite_pipe", "read_pipe",
            "write_ctrl_pipe", "read_unknown_pipe", "write_file_pipe", "write_input_pipe"})
    class am_recovery_device extends Structure {
        public byte[] unknown0 = new byte[8];
        public Pointer callback;
        public Pointer user_info;
        public byte[] unknown1 = new byte[12];
        public int readwrite_pipe;
        public byte read_pipe;
        public byte write_ctrl_pipe;
        public byte read_unknown_pipe;
        public byte write_file_pipe;
        public byte write_input_pipe;

        public long getECID() {
            return INSTANCE.AMRecoveryModeDeviceGetECID(this);
        }

        /**
         * Sets the device to boot normally, then restarts it out of recovery.
         */
        public int exitRecovery() {
            // Auto-boot is set first so that the reboot leaves recovery. If setting it fails, its
            // error code is returned and no reboot is attempted.
            int result = INSTANCE.AMRecoveryModeDeviceSetAutoBoot(this, (byte) 1);
            return result != 0 ? result : INSTANCE.AMRecoveryModeDeviceReboot(this);
        }

        public int reboot() {
            // Reboots without touching the auto-boot setting, unlike exitRecovery.
            return INSTANCE.AMRecoveryModeDeviceReboot(this);
        }

        public ByteBuffer getBuffer() {
            return getPointer().getByteBuffer(0, size());
        }
    }
}
