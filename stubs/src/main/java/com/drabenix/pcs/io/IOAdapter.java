// Stand-in for the product's persistent-storage library (pcs.io): a byte store whose contents are named by keys.
package com.drabenix.pcs.io;

import java.io.IOException;

public interface IOAdapter {
    /** Stores a new content and returns its key. */
    Object write(byte[] b, int off, int len) throws IOAdapterException, IOException;

    /** Adds bytes at the end of the content of the key; returns the key to use from now on. */
    Object append(Object key, byte[] b, int off, int len) throws IOAdapterException, IOException;

    /** Reads up to len bytes of the content of the key from offset; returns the count read. */
    int read(Object key, long offset, byte[] dst, int dstOff, int len) throws IOAdapterException, IOException;
}
