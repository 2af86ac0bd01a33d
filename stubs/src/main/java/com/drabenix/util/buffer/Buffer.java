// Stand-in for the product's pooled char buffer (outside library): a window of a char array that is in use until released.
package com.drabenix.util.buffer;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

public class Buffer extends CharArraySequence {
    private boolean m_inUse = true;

    public Buffer(char[] array) {
        super(array);
    }

    public boolean isInUse() {
        return m_inUse;
    }

    /** The chars from start to end (exclusive), as absolute indexes of the array, sharing it. */
    public CharArrayReference getSubSequence(int start, int end) {
        return new CharArraySequence(getArray(), start, end - start);
    }

    public void release() {
        m_inUse = false;
    }
}
