/*
 * Typed JNA wrapper for a native allocator pointer.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class CFAllocator extends PointerType {

	/**
	 * Null, so native calls receive a NULL allocator.
	 */
	public static final CFAllocator kCFAllocatorDefault = null;

	public CFAllocator(Pointer address) {
		super(address);
	}

	public CFAllocator() {
		super();
	}
}
