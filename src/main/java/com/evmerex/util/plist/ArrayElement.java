/*
 * Array node of the plist tree. It keeps its children in a list and lets the string-keyed
 * container methods address them by decimal index, so path lookups can treat arrays like
 * dictionaries.
 */
package com.evmerex.util.plist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Example: {@code <array><string>a</string><integer>1</integer></array>}
 */
public class ArrayElement extends PElementAdapter<List<PElement>> {
    private List<PElement> value = new ArrayList<PElement>();

    public void add(PElement element) {
        value.add(element);
    }

    /**
     * The key is an index; one past the end appends.
     */
    @Override
    public PElement put(String index, PElement element) {
        int i = Integer.parseInt(index);
        // With three entries, put("3", x) appends and returns null, while put("1", x) replaces and
        // returns the old entry. Any other index throws from List.set, and non-numeric text throws
        // NumberFormatException.
        if (i == value.size()) {
            value.add(element);
            return null;
        }
        return value.set(i, element);
    }

    @Override
    public boolean containsKey(String index) {
        try {
            int i = Integer.parseInt(index);
            // Negative or past-the-end indexes and non-numeric keys all report false, so callers
            // can check before indexing.
            return i >= 0 && i < value.size();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Orders the entries by their text form; nested containers keep their own order.
     */
    @Override
    public void sort() {
        Collections.sort(value, new Comparator<PElement>() {
            public int compare(PElement a, PElement b) {
                // String.valueOf turns a null asString into "null", so compareTo never receives
                // null.
                return String.valueOf(a.asString()).compareTo(String.valueOf(b.asString()));
            }
        });
    }

    @Override
    public List<PElement> getValue() {
        return value;
    }

    @Override
    public void setValue(List<PElement> value) {
        this.value = value;
    }

    @Override
    public PElementType getType() {
        return PElementType.ARRAY;
    }

    @Override
    public String toString() {
        return "array : [" + value.size() + "]";
    }
}
