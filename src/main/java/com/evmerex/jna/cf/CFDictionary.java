/*
 * Wraps a CoreFoundation dictionary pointer and converts it to a PList. It serializes the
 * dictionary natively to XML plist data, copies those bytes into a Java array and parses them with
 * JPListUtil.
 */
package com.evmerex.jna.cf;

import com.evmerex.util.plist.DictionaryElement;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * Typed handle for a CFDictionary, read as a PList through CoreFoundation's XML property list data.
 */
public class CFDictionary extends CFType {

	public CFDictionary(Pointer address) {
		super(address);
	}

	public CFDictionary() {
	}

	public PList toPlist() {
		CFType data = CFLibrary.INSTANCE.CFPropertyListCreateData(CFAllocator.kCFAllocatorDefault, this,
				new NativeLong(CFLibrary.kCFPropertyListXMLFormat_v1_0), new NativeLong(0), null);
		try {
			int length = CFLibrary.INSTANCE.CFDataGetLength(data).intValue();
			return JPListUtil.buildPList(CFLibrary.INSTANCE.CFDataGetBytePtr(data).getByteArray(0, length));
		} finally {
			// The data object from CFPropertyListCreateData is released here even if parsing
			// throws; its bytes were already copied out.
			CFLibrary.INSTANCE.CFRelease(data);
		}
	}

	public DictionaryElement toDictionaryElement() {
		return toPlist().getValue();
	}
}
