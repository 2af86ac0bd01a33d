// Stand-in for the product's char window (outside library): a movable window over a char array.
package com.drabenix.util;

public class CharArraySequence implements CharArrayReference {
    private char[] m_array;
    private int m_offset;
    private int m_length;

    public CharArraySequence(char[] array) {
        this(array, 0, array.length);
    }

    public CharArraySequence(char[] array, int offset, int length) {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    public char[] getArray() {
        return m_array;
    }

    public int getOffset() {
        return m_offset;
    }

    public int getLength() {
        return m_length;
    }

    public int length() {
        return m_length;
    }

    public void retarget(char[] array) {
        m_array = array;
    }

    public void reposition(int offset, int length) {
        m_offset = offset;
        m_length = length;
    }

    public CharArrayReference copy(boolean deep) {
        if (!deep) {
            return new CharArraySequence(m_array, m_offset, m_length);
        }
        char[] chars = new char[m_length];
        System.arraycopy(m_array, m_offset, chars, 0, m_length);
        return new CharArraySequence(chars);
    }

    public void release() {
    }

    public String toString() {
        return new String(m_array, m_offset, m_length);
    }
}
