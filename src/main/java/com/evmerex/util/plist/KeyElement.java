/*
 * A string element reported as the plist KEY type and printed as 'key : ' plus its text.
 */
package com.evmerex.util.plist;

public class KeyElement extends StringElement {

    public KeyElement(String value) {
        super(value);
    }

    /* (non-Javadoc)
     * @see com.evmerex.util.plist.PElement#getType()
     */
    @Override
    public PElementType getType() {
        return PElementType.KEY;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "key : " + getValue();
    }

}
