/*
 * Integer leaf holding a Long. It overrides asLong to return the stored number directly instead of
 * parsing its text.
 */
package com.evmerex.util.plist;

public class IntegerElement extends NumberElement<Long> {
    private Long value;

    public IntegerElement(String value) {
        // Trimmed because XML text may surround the digits with white space; non-numeric text
        // throws NumberFormatException.
        this.value = Long.parseLong(value.trim());
    }

    public IntegerElement(long value) {
        this.value = value;
    }

    @Override
    public long asLong() {
        return value;
    }

    @Override
    public Long getValue() {
        return value;
    }

    @Override
    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public PElementType getType() {
        return PElementType.INTEGER;
    }

    @Override
    public String toString() {
        return "integer : " + value;
    }
}
