package com.evmerex.jna.md;

import com.evmerex.jna.cf.LinPropertyList;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;

/**
 * JNA mapping of libimobiledevice (API 1.3): device events, the device list and lockdownd.
 * Every function returns 0 on success and a negative error code otherwise.
 */
public interface LinMDLibrary extends Library {
    LinMDLibrary INSTANCE = Native.load("imobiledevice-1.0", LinMDLibrary.class);

    int idevice_event_subscribe(idevice_event_cb_t callback, Pointer user_data);

    /**
     * Fills devices with a NULL-terminated array of UDID strings.
     */
    int idevice_get_device_list(PointerByReference devices, IntBuffer count);

    int idevice_device_list_free(Pointer devices);

    int idevice_new(pidevice_int device, String udid);

    int idevice_free(idevice_int device);

    int lockdownd_client_new_with_handshake(idevice_int device, plockdownd_client_int client, String label);

    /**
     * A null domain and key give the whole value dictionary.
     */
    int lockdownd_get_value(lockdownd_client_int client, String domain, String key, LinPropertyList.pplist_t value);

    int lockdownd_enter_recovery(lockdownd_client_int client);

    interface idevice_event_cb_t extends Callback {
        void invoke(idevice_event_t event, Pointer user_data);
    }

    /**
     * event: 1 added, 2 removed; conn_type: 1 USB.
     */
    @Structure.FieldOrder({"event", "uuid", "conn_type"})
    class idevice_event_t extends Structure {
        public int event;
        public String uuid;
        public int conn_type;
    }

    class idevice_int extends PointerType {
        public idevice_int() {
        }

        public idevice_int(Pointer p) {
            super(p);
        }
    }

    class pidevice_int extends PointerByReference {
        public idevice_int getDevice() {
            return new idevice_int(getValue());
        }
    }

    class lockdownd_client_int extends PointerType {
        public lockdownd_client_int() {
        }

        public lockdownd_client_int(Pointer p) {
            super(p);
        }
    }

    class plockdownd_client_int extends PointerByReference {
        public lockdownd_client_int getClient() {
            return new lockdownd_client_int(getValue());
        }
    }
}
