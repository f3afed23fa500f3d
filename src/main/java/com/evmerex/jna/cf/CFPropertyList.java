/*
 * Typed JNA property-list pointer, creatable only in-package or by subclasses.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class CFPropertyList extends PointerType {

	protected CFPropertyList() {
	}

	protected CFPropertyList(Pointer p) {
		super(p);
	}
}
