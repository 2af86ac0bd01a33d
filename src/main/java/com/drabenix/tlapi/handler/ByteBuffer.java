/*
 * Reusable mutable view over a slice of a byte array. attach points it at an array, offset and
 * length, and advance moves the start forward while shrinking the length, so the view works as a
 * shrinking write window that isFull reports as used up once no length remains.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;

import java.io.UnsupportedEncodingException;

class ByteBuffer implements ByteArrayReference {
    private byte[] m_buffer;
    private int m_offset;
    private int m_length;
    public ByteBuffer() {
        super();
    }
    
    public final byte[] getArray() {
        return this.m_buffer;
    }
    
    public final int getOffset() {
        return this.m_offset;
    }
    
    public final int getLength() {
        return this.m_length;
    }
    
    public final byte byteAt(final int index) {
        // The index is relative to the current offset, so after advance(2) index 0 is the third
        // byte of the original slice.
        return this.m_buffer[this.m_offset + index];
    }
    
    public final ByteArrayReference copy(final boolean deep) {
        // The copy always holds only the visible bytes, whatever the deep flag says.
        final byte[] array = new byte[this.m_length];
        System.arraycopy(this.m_buffer, this.m_offset, array, 0, this.m_length);
        return new ByteArraySequence(array);
    }
    
    public final byte[] copyBytes() {
        final byte[] array = new byte[this.m_length];
        System.arraycopy(this.m_buffer, this.m_offset, array, 0, this.m_length);
        return array;
    }
    
    public final ByteArrayReference getSubSequence(final int start, final int end) {
        // Start and end are relative to the current offset, and end is exclusive, so the
        // sub-sequence has length end - start.
        return new ByteArraySequence(this.m_buffer, this.m_offset + start, end - start);
    }
    
    public final void release() {
        // Only the array is dropped; offset and length keep their values until the next attach.
        this.m_buffer = null;
    }
    
    public final String toString(final String charsetName) throws UnsupportedEncodingException {
        return new String(this.m_buffer, this.m_offset, this.m_length, charsetName);
    }
    
    public final void attach(final byte[] array, final int offset, final int length) {
        this.m_buffer = array;
        this.m_offset = offset;
        this.m_length = length;
    }
    
    public final int advance(final int count) {
        // Example: with offset 4 and length 10, advance(3) leaves offset 7 and length 7, and
        // returns 3.
        this.m_offset += count;
        this.m_length -= count;
        return count;
    }
    
    public final boolean isFull() {
        return this.m_length == 0;
    }
}
