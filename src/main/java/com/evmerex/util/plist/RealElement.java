/*
 * Holds one plist real as a boxed Double that setValue may replace; getType reports REAL, whose
 * tag name real the XML serializer uses when writing it.
 */
package com.evmerex.util.plist;

public class RealElement extends NumberElement<Double> {
    private Double value;

    public RealElement(double value) {
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public void setValue(Double value) {
        this.value = value;
    }

    @Override
    public PElementType getType() {
        return PElementType.REAL;
    }

    @Override
    public String toString() {
        return "real : " + value;
    }
}
