/*
 * Holds a plist dictionary as an insertion-ordered map from string keys to elements, and adds
 * slash-separated path writes that create missing dictionaries and arrays on the way down.
 * _putPath handles one segment and hands the rest of the path to the child's own put, so nested
 * dictionaries recurse through the same code. A segment written as name[i] addresses index i of an
 * array, and name[] appends to it.
 */
package com.evmerex.util.plist;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Example:<br>
 * <p/>
 * <pre>{@code
 * <dict>
 *       <key>Key</key>
 *       <string>Value</string>
 *       <key>Other Key</key>
 *       <string>Other Value</string>
 * </dict>
 * }</pre>
 */
public class DictionaryElement extends PElementAdapter<Map<String, PElement>> {
    /**
     * Insertion order is kept; sort swaps in a new map ordered by key.
     */
    private Map<String, PElement> value;

    public DictionaryElement() {
        value = new LinkedHashMap<String, PElement>();
    }

    /* (non-Javadoc)
     * @see com.evmerex.util.plist.PElement#getValue()
     */
    @Override
    public Map<String, PElement> getValue() {
        // Callers get a read-only view, so edits must go through put, remove, clear or setValue.
        return Collections.unmodifiableMap(value);
    }

    public void clear() {
        value.clear();
    }

    /* (non-Javadoc)
     * @see com.evmerex.util.plist.PElement#setValue(java.lang.Object)
     */
    @Override
    public void setValue(Map<String, PElement> value) {
        // Entries are copied into the existing map, so later changes to the argument do not reach
        // this dictionary.
        this.value.clear();
        this.value.putAll(value);
    }

    private PElement _putPath(PElement ctr, PElementPath path, PElement value) {
        String current = path.firstElement();
        if (path.length() == 1) {
            // Last segment: 'list[2]' stores at index 2 of array 'list' and 'list[]' appends,
            // creating the array if absent; the stored value itself is returned.
            if (current.indexOf('[') > -1 && current.indexOf(']') > -1) { // contains []
                String arrayName = current.substring(0, current.indexOf('['));
                String sindex = current.substring(current.indexOf('[') + 1, current.lastIndexOf(']'));
                if (!containsPath(arrayName)) {
                    put(arrayName, new ArrayElement());
                }
                ArrayElement arrayElement = (ArrayElement) get(arrayName);
                if (sindex.length() > 0) {
                    arrayElement.put(sindex, value);
                } else {
                    arrayElement.add(value);
                }
                return value;
            }
            // Plain last segment: returns whatever the key held before, or null.
            return put(current, value);
        }

        PElementPath shifted = path.shift();

        // An existing child is entered as is; the branches below only create what is missing.
        if (ctr.containsPath(current)) {
            ctr = ctr.getPath(current);
        } else {
            if (current.indexOf('[') > -1 && current.indexOf(']') > -1) { // contains []
                String arrayName = current.substring(0, current.indexOf('['));
                String sindex = current.substring(current.indexOf('[') + 1, current.lastIndexOf(']'));
                if (!ctr.containsKey(arrayName)) {
                    ctr.put(arrayName, new ArrayElement());
                }
                if (sindex.length() > 0) {
                    if (!ctr.get(arrayName).containsKey(sindex)) {
                        ctr.get(arrayName).put(sindex, new DictionaryElement());
                    }
                } else {
                    if (!ctr.get(arrayName).containsKey(sindex)) {
                        ((ArrayElement) ctr.get(arrayName)).add(new DictionaryElement());
                    }
                    // The appended dictionary is the last element, so its index is size minus one;
                    // on an empty array the size is 1 and current becomes 'b[0]', which getPath
                    // can then resolve.
                    sindex = String.valueOf(ctr.get(arrayName).asArray().size() - 1);
                    current = arrayName + "[" + sindex + "]";
                }
                ctr = ctr.getPath(current);
            } else {
                ctr.put(current, new DictionaryElement());
                ctr = ctr.get(current);
            }
        }

        // Recurse on the child with the remaining segments; e.g. 'a/b[]/c' on an empty dictionary
        // makes dictionary a, appends a dictionary to a new array b, then sets c in it.
        return ctr.put(shifted, value);
    }

    /**
     * Puts an element into plist at specified path
     */
    @Override
    public PElement put(PElementPath path, PElement value) {
        return _putPath(this, path, value);
    }

    @Override
    public PElement putPath(String path, PElement value) {
        return put(new PElementPath(path), value);
    }

    @Override
    public PElement putPath(PElement value, String... path) {
        return put(new PElementPath(path), value);
    }

    @Override
    public PElement put(String key, PElement o) {
        // Only direct self-insertion is rejected here.
        if (o == this) throw new IllegalArgumentException("Dictionary cannot contain itself!");
        return value.put(key, o);
    }

    @Override
    public PElement get(String key) {
        return value.get(key);
    }

    public Set<String> keySet() {
        return value.keySet();
    }

    @Override
    public PElement remove(String key) {
        return value.remove(key);
    }

    @Override
    public boolean containsKey(String key) {
        return value.containsKey(key);
    }

    @Override
    public void sort() {
        TreeMap<String, PElement> tm = new TreeMap<String, PElement>(value);
        // The old map is emptied, so views taken earlier from keySet or getValue see no entries
        // afterwards.
        value.clear();
        value = new LinkedHashMap<String, PElement>(tm);
    }

    /* (non-Javadoc)
     * @see com.evmerex.util.plist.PElement#getType()
     */
    @Override
    public PElementType getType() {
        return PElementType.DICTIONARY;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "dict : {...}";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DictionaryElement that = (DictionaryElement) o;

        // Map equality ignores entry order, so dictionaries with the same pairs in a different
        // order are equal.
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

}
