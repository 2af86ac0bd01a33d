// Stand-in for the product's char-window interface (outside library): a view of length chars of an array from offset.
package com.drabenix.util;

public interface CharArrayReference {
    char[] getArray();

    int getLength();

    /** A copy that stays valid after this reference is reused; a deep copy owns an array of exactly its chars. */
    CharArrayReference copy(boolean deep);

    /** Hands the reference back to its owner; this stand-in keeps no pool. */
    void release();

    /** The chars of the window. */
    String toString();
}
