package com.evmerex.jna.cf;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * Typed handle for a CFString; its text is copied out through the native library.
 */
public class CFString extends CFType {

	public CFString(Pointer address) {
		super(address);
	}

	public CFString() {
	}

	/**
	 * Creates a new native string, owned by the caller.
	 */
	public CFString(String value) {
		super(CFLibrary.INSTANCE.CFStringCreateWithCString(CFAllocator.kCFAllocatorDefault, value, CFLibrary.kCFStringEncodingUTF8).getPointer());
	}

	public String getString() {
		// A UTF-16 unit takes at most four UTF-8 bytes, plus the terminating NUL.
		byte[] buffer = new byte[CFLibrary.INSTANCE.CFStringGetLength(this).intValue() * 4 + 1];
		CFLibrary.INSTANCE.CFStringGetCString(this, buffer, new NativeLong(buffer.length), CFLibrary.kCFStringEncodingUTF8);
		return Native.toString(buffer, "UTF-8");
	}
}
