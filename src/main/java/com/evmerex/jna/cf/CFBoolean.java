/*
 * Typed JNA pointer for a native boolean; getValue asks CFLibrary for its value.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;

public class CFBoolean extends CFType {

	public CFBoolean(Pointer address) {
		super(address);
	}

	public CFBoolean() {
	}

	public boolean getValue() {
		return CFLibrary.INSTANCE.CFBooleanGetValue(this);
	}
}
