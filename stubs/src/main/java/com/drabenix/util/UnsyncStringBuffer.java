// Stand-in for the product's unsynchronised string buffer (outside library): a growable char buffer that is a CharArrayReference.
package com.drabenix.util;

public class UnsyncStringBuffer implements CharArrayReference {
    private final StringBuilder m_builder;

    public UnsyncStringBuffer() {
        m_builder = new StringBuilder();
    }

    public UnsyncStringBuffer(int capacity) {
        m_builder = new StringBuilder(capacity);
    }

    public UnsyncStringBuffer(String text) {
        m_builder = new StringBuilder(text);
    }

    public UnsyncStringBuffer append(char c) {
        m_builder.append(c);
        return this;
    }

    /** Appends "null" for null, as StringBuffer does. */
    public UnsyncStringBuffer append(String s) {
        m_builder.append(s);
        return this;
    }

    public UnsyncStringBuffer append(Object o) {
        m_builder.append(o);
        return this;
    }

    public UnsyncStringBuffer append(long l) {
        m_builder.append(l);
        return this;
    }

    public UnsyncStringBuffer append(boolean b) {
        m_builder.append(b);
        return this;
    }

    public int length() {
        return m_builder.length();
    }

    public void clear() {
        m_builder.setLength(0);
    }

    /** A fresh array of exactly the buffered chars. */
    public char[] getArray() {
        return m_builder.toString().toCharArray();
    }

    public int getLength() {
        return m_builder.length();
    }

    public CharArrayReference copy(boolean deep) {
        return new CharArraySequence(getArray());
    }

    public void release() {
    }

    public String toString() {
        return m_builder.toString();
    }
}
