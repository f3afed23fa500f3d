/*
 * Typed JNA stream pointer extending PointerType directly, not CFType.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class CFStream extends PointerType {

	public CFStream(Pointer address) {
		super(address);
	}

	public CFStream() {
	}
}
