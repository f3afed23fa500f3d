/*
 * Turns a whole PList into an output of the implementing type T.
 */
package com.evmerex.util.plist;

public interface PListSerializer<T>
{

    T serialize(PList p);

}
