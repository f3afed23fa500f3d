/*
 * Common contract for all plist nodes, so code can walk a tree without knowing node kinds. String
 * keys address dictionary entries and decimal strings address array entries, and the path forms
 * chain them. The as methods convert a node's value or cast the node to the expected kind.
 */
package com.evmerex.util.plist;

import java.util.List;

/**
 * A node of a property list: a container (dictionary, array, plist) or a value.
 */
public interface PElement<T> {

    T getValue();

    void setValue(T value);

    PElementType getType();

    PElement get(String key);

    PElement get(PElementPath path);

    PElement getPath(String path);

    PElement put(String key, PElement value);

    PElement put(PElementPath path, PElement value);

    PElement putPath(String path, PElement value);

    PElement putPath(PElement value, String... path);

    PElement putString(String key, String value);

    PElement remove(String key);

    boolean containsKey(String key);

    boolean containsPath(String path);

    void sort();

    String asString();

    long asLong();

    DictionaryElement asDict();

    List<PElement> asArray();

    String asData();
}
