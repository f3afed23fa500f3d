/*
 * Holds each plist element kind with the XML tag name that writes it; getType turns a tag name
 * back into a kind by checking false first, then each constant's tag in declaration order, and
 * otherwise returns UNKNOWN.
 */
package com.evmerex.util.plist;

public enum PElementType {
    DICTIONARY("dict"),
    ARRAY("array"),
    BOOLEAN("true"),
    DATA("data"),
    DATE("date"),
    INTEGER("integer"),
    KEY("key"),
    REAL("real"),
    STRING("string"),
    /**
     * With no tag, getType can never match this kind by name.
     */
    UID(null),
    PLIST("plist"),
    UNKNOWN(null);

    private String tagName;

    PElementType(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Maps an XML tag name to its type; both true and false are BOOLEAN.
     */
    public static PElementType getType(String tagName) {
        if ("false".equals(tagName)) return BOOLEAN;
        for (PElementType type : values()) {
            if (type.tagName != null && type.tagName.equals(tagName)) return type;
        }
        return UNKNOWN;
    }
}
