package com.evmerex.util.plist;

public class DataElement extends PElementAdapter<String> {
    private String value;

    /**
     * Keeps the Base64 text, without the white space XML puts into it.
     */
    public DataElement(String base64) {
        this.value = base64.replaceAll("\\s", "");
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public PElementType getType() {
        return PElementType.DATA;
    }

    @Override
    public String toString() {
        return "data : " + value;
    }
}
