/*
 * CFType subclass for string encodings, adding no members of its own.
 */
package com.evmerex.jna.cf;

import com.sun.jna.Pointer;

public class CFStringEncoding extends CFType {

	public CFStringEncoding(Pointer address) {
		super(address);
	}

	public CFStringEncoding() {
	}
}
