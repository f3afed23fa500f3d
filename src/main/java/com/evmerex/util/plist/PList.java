/*
 * Wraps a DictionaryElement as the root of a property list, so it can be handled as a PElement of
 * type PLIST. Key and path lookups and puts forward straight to the held dictionary, so a PList
 * and its dictionary change together. setValue swaps the dictionary that later calls reach. A copy
 * is made through JPListUtil by serializing to bytes and parsing them back.
 */
package com.evmerex.util.plist;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

public class PList extends PElementAdapter<DictionaryElement>
{
    private DictionaryElement dict;

    public PList()
    {
        this.dict = new DictionaryElement();
    }

    /**
     * Keeps the given dictionary itself rather than a copy, so changes made through either
     * reference show in both. With a null dictionary the forwarding methods throw
     * NullPointerException, while equals and hashCode still handle it.
     */
    public PList(DictionaryElement dict)
    {
        this.dict = dict;
    }

    public void clear()
    {
        this.dict.clear();
    }

    /*
     * Value Shortcuts
     */

    @Override
    public PElement get(final PElementPath path)
    {
        return this.dict.get(path);
    }

    @Override
    public PElement get(final String key)
    {
        return this.dict.get(key);
    }

    @Override
    public PElement putPath(final PElement value, final String... path)
    {
        return this.dict.putPath(value, path);
    }

    @Override
    public PElement put(final PElementPath path, final PElement value)
    {
        return this.dict.put(path, value);
    }

    @Override
    public PElement putPath(final String path, final PElement value)
    {
        return this.dict.putPath(path, value);
    }

    @Override
    public PElement put(final String key, final PElement value)
    {
        return this.dict.put(key, value);
    }

    @Override
    public boolean containsPath(final String path)
    {
        return this.dict.containsPath(path);
    }

    @Override
    public boolean containsKey(final String key)
    {
        return this.dict.containsKey(key);
    }

    /*
     * Implementation
     */

    @Override
    public DictionaryElement getValue()
    {
        return this.dict;
    }

    @Override
    public void setValue(final DictionaryElement value)
    {
        this.dict = value;
    }

    @Override
    public PElementType getType()
    {
        return PElementType.PLIST;
    }

    /**
     * Builds a new LinkedHashSet that keeps the key set's iteration order, so removing from the
     * result leaves the dictionary unchanged.
     */
    public Set<String> getKeys()
    {
        return new LinkedHashSet<>(this.dict.keySet());
    }

    public PList deepCopy()
    {
        // Deep copy by serializing and parsing again
        final ByteBuffer bytes = JPListUtil.serialize(this, true);
        return JPListUtil.buildPList(bytes.array());
    }

    @Override
    public String toString()
    {
        return "plist : " + this.dict;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if ((o == null) || (this.getClass() != o.getClass()))
            return false;

        final PList pList = (PList) o;

        // Two PLists are equal when both dictionaries are null or the two dictionaries are equal.
        // hashCode below matches this, using 0 for a null dictionary.
        if (this.dict != null ? !this.dict.equals(pList.dict) : pList.dict != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return (this.dict == null) ? 0 : this.dict.hashCode();
    }

}
