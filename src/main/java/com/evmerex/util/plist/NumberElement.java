/*
 * Abstract adapter subtype that adds no members of its own.
 */
package com.evmerex.util.plist;

public abstract class NumberElement<T> extends PElementAdapter<T> {

}
