/*
 * Typed JNA error pointer; protected constructors limit creation to package and subclasses.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class CFError extends PointerType {

	protected CFError() {
	}

	protected CFError(Pointer p) {
		super(p);
	}
}
