package com.evmerex.util.plist;

public class UIDElement extends PElementAdapter<String> {
    private String value;

    /**
     * The value holds the UID bytes, one char each, as the binary format stores them.
     */
    public UIDElement(String value) {
        this.value = value;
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
        return PElementType.UID;
    }

    @Override
    public String toString() {
        return "uid : " + value;
    }
}
