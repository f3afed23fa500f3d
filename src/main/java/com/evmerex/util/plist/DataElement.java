package com.evmerex.util.plist;

/**
 * Data held as its Base64 text; it differs from a string in its reported type and text form.
 */
public class DataElement extends StringElement {

    /**
     * Keeps the Base64 text, without the white space XML puts into it.
     */
    public DataElement(String base64) {
        super(base64.replaceAll("\\s", ""));
    }

    @Override
    public PElementType getType() {
        return PElementType.DATA;
    }

    @Override
    public String toString() {
        return "data : " + getValue();
    }
}
