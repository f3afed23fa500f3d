package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Typed handle for any CoreFoundation object (CFTypeRef).
 */
public class CFType extends PointerType {

	public CFType(Pointer address) {
		super(address);
	}

	public CFType() {
	}
}
