// Stand-in for the product's default buffer allocator (outside library): a fresh buffer per request.
package com.drabenix.util.buffer;

public class DefaultBufferAllocator implements BufferAllocator {
    public Buffer acquire(int size) {
        return new Buffer(new char[size]);
    }
}
