/*
 * Mutable holder for how an attribute was written in source markup: its quote style and the
 * whitespace before the name, before the equals sign and after it. The no-argument constructor
 * gives double quotes and null whitespace, while the four-argument constructor and every setter
 * assert that whitespace is non-null. A reader of these fields must therefore handle null when the
 * default constructor was used.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;

public class AttributeMarkup {
    
    private boolean m_isDoubleQuote;
    private ByteArrayReference m_whiteSpaceBeforeName;
    private ByteArrayReference m_whiteSpaceBeforeEquals;
    private ByteArrayReference m_whiteSpaceAfterEquals;
    
    /**
     * Defaults to double quotes with no recorded whitespace; the getters return null until the
     * setters are called.
     */
    public AttributeMarkup() {
        m_isDoubleQuote = true;
        m_whiteSpaceBeforeName = null;
        m_whiteSpaceBeforeEquals = null;
        m_whiteSpaceAfterEquals = null;
    }
    
    /**
     * The asserts are checked only when assertions are enabled; otherwise null arguments are
     * stored as given.
     */
    public AttributeMarkup(final boolean isDoubleQuote, final ByteArrayReference whiteSpaceBeforeName, final ByteArrayReference whiteSpaceBeforeEquals, final ByteArrayReference whiteSpaceAfterEquals) {
        assert whiteSpaceBeforeName != null : "AttributeMarkup(): whiteSpaceBeforeName is null.";
        assert whiteSpaceBeforeEquals != null : "AttributeMarkup(): whiteSpaceBeforeEquals is null.";
        assert whiteSpaceAfterEquals != null : "AttributeMarkup(): whiteSpaceAfterEquals is null.";
        // Stores the caller's reference itself, so this holder shares it rather than owning a
        // separate copy.
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        m_isDoubleQuote = isDoubleQuote;
        m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
        m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
    }

    public final ByteArrayReference getWhiteSpaceBeforeName() {
        return m_whiteSpaceBeforeName;
    }

    public final void setWhiteSpaceBeforeName(ByteArrayReference whiteSpaceBeforeName) {
        // The same non-null rule as the constructor, checked only with assertions enabled.
        assert whiteSpaceBeforeName != null : "AttributeMarkup(): whiteSpaceBeforeName is null.";
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
    }

    public final ByteArrayReference getWhiteSpaceBeforeEquals() {
        return m_whiteSpaceBeforeEquals;
    }

    public final void setWhiteSpaceBeforeEquals(ByteArrayReference whiteSpaceBeforeEquals) {
        assert whiteSpaceBeforeEquals != null : "AttributeMarkup(): whiteSpaceBeforeEquals is null.";
        m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
    }

    public final ByteArrayReference getWhiteSpaceAfterEquals() {
        return m_whiteSpaceAfterEquals;
    }

    public final void setWhiteSpaceAfterEquals(ByteArrayReference whiteSpaceAfterEquals) {
        assert whiteSpaceAfterEquals != null : "AttributeMarkup(): whiteSpaceAfterEquals is null.";
        m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
    }

    public final boolean isDoubleQuote() {
        return m_isDoubleQuote;
    }

    public final void setIsDoubleQuote(boolean isDoubleQuote) {
        // No check is needed here because the flag has no invalid value.
        m_isDoubleQuote = isDoubleQuote;
    }
}
