package com.evmerex.util.plist;

/**
 * A binary plist UID; the value holds its bytes, one char each, as the binary format stores them.
 */
public class UIDElement extends StringElement {

    public UIDElement(String value) {
        super(value);
    }

    @Override
    public PElementType getType() {
        return PElementType.UID;
    }

    @Override
    public String toString() {
        return "uid : " + getValue();
    }
}
