/*
 * Pairs a user id with the locked document's URI element; both references are stored as given and
 * stay null until set.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * One document lock: &lt;lock user-id="..."&gt;&lt;document-uri time-stamp="..."&gt;tig:///db/coll/doc&lt;/document-uri&gt;&lt;/lock&gt;.
 */
public class Lock {
    private String _userId;
    /**
     * The nested document-uri object, which carries the lock's time stamp and the URI text.
     */
    private DocumentUri _documentUri;

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String value) {
        _userId = value;
    }

    public DocumentUri getDocumentUri() {
        return _documentUri;
    }

    public void setDocumentUri(DocumentUri value) {
        _documentUri = value;
    }
}
