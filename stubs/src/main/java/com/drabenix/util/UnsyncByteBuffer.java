// Stand-in for the product's unsynchronised byte buffer (outside library): a growable byte array whose data starts at index 0.
package com.drabenix.util;

import java.util.Arrays;

public class UnsyncByteBuffer {
    private byte[] m_array;
    private int m_length;

    public UnsyncByteBuffer() {
        this(256);
    }

    public UnsyncByteBuffer(int initialCapacity) {
        m_array = new byte[Math.max(initialCapacity, 16)];
    }

    public void append(byte b) {
        ensure(1);
        m_array[m_length++] = b;
    }

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    public void append(byte[] bytes, int offset, int length) {
        ensure(length);
        System.arraycopy(bytes, offset, m_array, m_length, length);
        m_length += length;
    }

    public void append(ByteArrayReference reference) {
        append(reference.getArray(), reference.getOffset(), reference.getLength());
    }

    /** Appends length bytes of the reference from offset, counted from the reference's own offset. */
    public void append(ByteArrayReference reference, int offset, int length) {
        append(reference.getArray(), reference.getOffset() + offset, length);
    }

    public void clear() {
        m_length = 0;
    }

    public int getLength() {
        return m_length;
    }

    public byte[] getArray() {
        return m_array;
    }

    public int getOffset() {
        return 0;
    }

    public byte byteAt(int index) {
        return m_array[index];
    }

    public byte[] copyBytes() {
        return Arrays.copyOf(m_array, m_length);
    }

    /** Always a copy of the bytes: the buffer is cleared and reused. */
    public ByteArrayReference copy(boolean deep) {
        return new ByteArraySequence(copyBytes());
    }

    private void ensure(int more) {
        if (m_length + more > m_array.length) {
            m_array = Arrays.copyOf(m_array, Math.max(m_array.length * 2, m_length + more));
        }
    }
}
