// Stand-in for the product's char string (outside library): an immutable run of characters.
package com.drabenix.util;

public class CharString {
    private final String m_text;

    public CharString(String text) {
        m_text = text;
    }

    public String toString() {
        return m_text;
    }
}
