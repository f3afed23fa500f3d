/*
 * Typed JNA pointer for a native date; adds nothing to CFType.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;

public class CFDate extends CFType {

	public CFDate(Pointer address) {
		super(address);
	}

	public CFDate() {
	}
}
