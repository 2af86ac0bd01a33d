// Stand-in for the product's buffer allocator interface (outside library).
package com.drabenix.util.buffer;

public interface BufferAllocator {
    /** A buffer of at least size chars. */
    Buffer acquire(int size);
}
