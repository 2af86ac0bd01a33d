// Stand-in for the product's byte-window interface (outside library): a view of length bytes of an array from offset.
package com.drabenix.util;

import java.io.UnsupportedEncodingException;

public interface ByteArrayReference {
    byte[] getArray();

    int getOffset();

    int getLength();

    /** A copy that stays valid after this reference is reused; a deep copy owns its bytes. */
    ByteArrayReference copy(boolean deep);

    /** The bytes of the window in an array of exactly their length. */
    byte[] copyBytes();

    /** Hands the reference back to its owner. */
    void release();

    String toString(String charsetName) throws UnsupportedEncodingException;
}
