// Stand-in for the product's byte window (outside library): a fixed window over a byte array.
package com.drabenix.util;

import java.io.UnsupportedEncodingException;

public class ByteArraySequence implements ByteArrayReference {
    private final byte[] m_array;
    private final int m_offset;
    private final int m_length;

    public ByteArraySequence(byte[] array) {
        this(array, 0, array.length);
    }

    public ByteArraySequence(byte[] array, int offset, int length) {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    public byte[] getArray() {
        return m_array;
    }

    public int getOffset() {
        return m_offset;
    }

    public int getLength() {
        return m_length;
    }

    public ByteArrayReference copy(boolean deep) {
        return deep ? new ByteArraySequence(copyBytes()) : new ByteArraySequence(m_array, m_offset, m_length);
    }

    public byte[] copyBytes() {
        byte[] bytes = new byte[m_length];
        System.arraycopy(m_array, m_offset, bytes, 0, m_length);
        return bytes;
    }

    public void release() {
    }

    public String toString(String charsetName) throws UnsupportedEncodingException {
        return new String(m_array, m_offset, m_length, charsetName);
    }
}
