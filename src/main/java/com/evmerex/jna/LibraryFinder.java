package com.evmerex.jna;

import com.evmerex.jna.cf.LinPropertyList;
import com.sun.jna.Native;

/**
 * Loads the native libraries whose file names differ between releases.
 */
public class LibraryFinder {

    /**
     * libplist is named "plist-2.0" from release 2.0 on and "plist" before it.
     */
    public static LinPropertyList getLPLLib() {
        try {
            return Native.load("plist-2.0", LinPropertyList.class);
        } catch (UnsatisfiedLinkError e) {
            return Native.load("plist", LinPropertyList.class);
        }
    }
}
