/*
 * Boolean leaf of the plist tree. It inherits the no-children defaults of PElementAdapter, and its
 * text form comes from Boolean.toString.
 */
package com.evmerex.util.plist;

public class BooleanElement extends PElementAdapter<Boolean> {
    private Boolean value;

    public BooleanElement(boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public void setValue(Boolean value) {
        this.value = value;
    }

    @Override
    public PElementType getType() {
        return PElementType.BOOLEAN;
    }

    @Override
    public String toString() {
        return "boolean : " + value;
    }
}
