/*
 * Typed JNA run-loop pointer, creatable only in-package or by subclasses.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class CFRunLoop extends PointerType {

	protected CFRunLoop() {
	}

	protected CFRunLoop(Pointer p) {
		super(p);
	}
}
