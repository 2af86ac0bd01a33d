/*
 * Mutable holder for the whitespace recorded around the parts of a DOCTYPE declaration: before the
 * name, before the external id, before the internal markup and before the closing tag. None of the
 * four is checked, so any of them may be null. clear releases each non-null reference and resets
 * it to null, which lets one instance be reused for the next declaration.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;

public class DocTypeMarkup {
    private ByteArrayReference m_whiteSpaceBeforeName;
    private ByteArrayReference m_whiteSpaceBeforeExternalId;
    private ByteArrayReference m_whiteSpaceBeforeMarkup;
    private ByteArrayReference m_whiteSpaceBeforeClosingTag;
    
    public DocTypeMarkup(final ByteArrayReference whiteSpaceBeforeName, final ByteArrayReference whiteSpaceBeforeExternalId, final ByteArrayReference whiteSpaceBeforeMarkup, final ByteArrayReference whiteSpaceBeforeClosingtag) {
        // The references are stored as given, so this object shares them with the caller until
        // clear releases them.
        this.m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        this.m_whiteSpaceBeforeExternalId = whiteSpaceBeforeExternalId;
        this.m_whiteSpaceBeforeMarkup = whiteSpaceBeforeMarkup;
        this.m_whiteSpaceBeforeClosingTag = whiteSpaceBeforeClosingtag;
    }
    
    public final ByteArrayReference getWhiteSpaceBeforeName() {
        return this.m_whiteSpaceBeforeName;
    }
    
    public final void setWhiteSpaceBeforeName(final ByteArrayReference whiteSpaceBeforeName) {
        // Setters overwrite without releasing the previous reference; call clear first if the old
        // one must be released.
        this.m_whiteSpaceBeforeName = whiteSpaceBeforeName;
    }
    
    public ByteArrayReference getWhiteSpaceBeforeExternalId() {
        return this.m_whiteSpaceBeforeExternalId;
    }
    
    public void setWhiteSpaceBeforeExternalId(final ByteArrayReference whiteSpaceBeforeExternalId) {
        this.m_whiteSpaceBeforeExternalId = whiteSpaceBeforeExternalId;
    }
    
    public ByteArrayReference getWhiteSpaceBeforeClosingtag() {
        return this.m_whiteSpaceBeforeClosingTag;
    }
    
    public void setWhiteSpaceBeforeClosingTag(final ByteArrayReference whiteSpaceBeforeClosingTag) {
        this.m_whiteSpaceBeforeClosingTag = whiteSpaceBeforeClosingTag;
    }
    
    public ByteArrayReference getWhiteSpaceBeforeMarkup() {
        return this.m_whiteSpaceBeforeMarkup;
    }
    
    public void setWhiteSpaceBeforeMarkup(final ByteArrayReference whiteSpaceBeforeMarkup) {
        this.m_whiteSpaceBeforeMarkup = whiteSpaceBeforeMarkup;
    }
    
    public void clear() {
        // Each field is released before it is nulled so the bytes behind it are let go, and null
        // fields are skipped, so a second call to clear does nothing.
        if (this.m_whiteSpaceBeforeMarkup != null) {
            this.m_whiteSpaceBeforeMarkup.release();
            this.m_whiteSpaceBeforeMarkup = null;
        }
        if (this.m_whiteSpaceBeforeClosingTag != null) {
            this.m_whiteSpaceBeforeClosingTag.release();
            this.m_whiteSpaceBeforeClosingTag = null;
        }
        if (this.m_whiteSpaceBeforeExternalId != null) {
            this.m_whiteSpaceBeforeExternalId.release();
            this.m_whiteSpaceBeforeExternalId = null;
        }
        // The name whitespace is released last, but the four releases are independent and their
        // order does not affect the result.
        if (this.m_whiteSpaceBeforeName != null) {
            this.m_whiteSpaceBeforeName.release();
            this.m_whiteSpaceBeforeName = null;
        }
    }
}
