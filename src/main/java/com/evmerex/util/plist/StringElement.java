/*
 * Holds one plist string, changeable through setValue; getType reports STRING, and UIDElement
 * reuses the stored text while reporting another type.
 */
package com.evmerex.util.plist;

public class StringElement extends PElementAdapter<String> {
    private String value;

    public StringElement(String value) {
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
        return PElementType.STRING;
    }

    @Override
    public String toString() {
        return "string : " + value;
    }
}
