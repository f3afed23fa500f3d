package com.evmerex.jna.cf;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA mapping of the CoreFoundation functions the device libraries need.
 */
public interface CFLibrary extends Library {
	CFLibrary INSTANCE = Native.load("CoreFoundation", CFLibrary.class);

	int kCFStringEncodingUTF8 = 0x08000100;

	int kCFPropertyListXMLFormat_v1_0 = 100;

	boolean CFBooleanGetValue(CFBoolean value);

	/**
	 * Runs the current thread's run loop; it returns only when the loop is stopped.
	 */
	void CFRunLoopRun();

	CFString CFStringCreateWithCString(CFAllocator allocator, String value, int encoding);

	CFIndex CFStringGetLength(CFString value);

	byte CFStringGetCString(CFString value, byte[] buffer, NativeLong bufferSize, int encoding);

	CFType CFPropertyListCreateData(CFAllocator allocator, CFType propertyList, NativeLong format, NativeLong options, PointerByReference error);

	CFIndex CFDataGetLength(CFType data);

	Pointer CFDataGetBytePtr(CFType data);

	void CFRelease(CFType value);
}
