/*
 * Base class giving leaf behavior to every element: lookups find nothing, puts throw, and removes
 * return null. It also implements path lookup on top of get(String) and containsKey, and defines
 * value equality. Containers override the key methods, so the same path walk works across
 * dictionaries and arrays.
 */
package com.evmerex.util.plist;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Defaults for every element: a value has no children, so lookups find nothing and puts are
 * refused; containers override what they hold.
 */
public abstract class PElementAdapter<T> implements PElement<T> {

    @Override
    public PElement get(String key) {
        return null;
    }

    /**
     * Walks the path one segment at a time; "name[2]" picks an array entry, and "name[]" names no
     * entry yet, so it resolves to null.
     */
    @Override
    public PElement get(PElementPath path) {
        PElement current = this;
        // The walk stops as soon as a segment resolves to null, and the whole lookup then returns
        // null.
        for (Iterator<String> iter = path.iterator(); iter.hasNext() && current != null; ) {
            String segment = iter.next();
            int open = segment.indexOf('[');
            if (open > -1 && segment.indexOf(']') > open) {
                String sindex = segment.substring(open + 1, segment.lastIndexOf(']'));
                // For "items[2]", open is 5 and sindex is "2", so this step first fetches "items".
                // A segment such as "[0]" indexes the current node itself.
                if (open > 0) current = current.get(segment.substring(0, open));
                // The array's containsKey range-checks the index, so a missing or out-of-range
                // entry gives null instead of an exception.
                if (current == null || current.getType() != PElementType.ARRAY || !current.containsKey(sindex)) return null;
                current = (PElement) current.asArray().get(Integer.parseInt(sindex));
            } else {
                current = current.get(segment);
            }
        }
        return current;
    }

    @Override
    public PElement getPath(String path) {
        return get(new PElementPath(path));
    }

    @Override
    public PElement put(String key, PElement value) {
        // Only containers override put; on a leaf it throws.
        throw new UnsupportedOperationException(getType() + " holds no children");
    }

    @Override
    public PElement put(PElementPath path, PElement value) {
        throw new UnsupportedOperationException(getType() + " holds no children");
    }

    @Override
    public PElement putPath(String path, PElement value) {
        // Both path forms build a PElementPath and go through put(PElementPath, PElement).
        return put(new PElementPath(path), value);
    }

    @Override
    public PElement putPath(PElement value, String... path) {
        return put(new PElementPath(path), value);
    }

    @Override
    public PElement putString(String key, String value) {
        return put(key, new StringElement(value));
    }

    @Override
    public PElement remove(String key) {
        return null;
    }

    @Override
    public boolean containsKey(String key) {
        return false;
    }

    @Override
    public boolean containsPath(String path) {
        // A path counts as present only if it resolves to a non-null node.
        return getPath(path) != null;
    }

    @Override
    public void sort() {
    }

    @Override
    public String asString() {
        // A null value gives null, not the text "null".
        return getValue() == null ? null : getValue().toString();
    }

    @Override
    public long asLong() {
        // Parses the text form, so a non-numeric value throws NumberFormatException;
        // IntegerElement overrides this.
        return Long.parseLong(asString().trim());
    }

    @Override
    public DictionaryElement asDict() {
        // A plain cast, so calling this on another kind of node throws ClassCastException.
        return (DictionaryElement) this;
    }

    @Override
    public List<PElement> asArray() {
        return ((ArrayElement) this).getValue();
    }

    @Override
    public String asData() {
        return ((DataElement) this).getValue();
    }

    /**
     * Elements are equal by class and value, so equal values share one object in a binary plist.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes keeps a DataElement and a StringElement with the same text unequal.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(getValue(), ((PElement) o).getValue());
    }

    @Override
    public int hashCode() {
        // Uses the same value as equals, so equal elements hash alike.
        return Objects.hashCode(getValue());
    }
}
