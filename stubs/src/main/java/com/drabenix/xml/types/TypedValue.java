// Stand-in for the product's typed atomic value (outside library): an atomic value in its lexical form.
package com.drabenix.xml.types;

public class TypedValue {
    private final String m_lexical;

    public TypedValue(String lexical) {
        m_lexical = lexical;
    }

    public String asString() {
        return m_lexical;
    }

    /** The lexical form, as asString() (a statement binds a value object by its string). */
    public String toString() {
        return m_lexical;
    }
}
