// Stand-in for the server's native node storage data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.dataobjects.NodeStorageAnnotation;

/**
 * How a node of a native collection is indexed.
 */
public class TLXNodeStorageAnnotation extends NodeStorageAnnotation {
    private boolean _indexed;
    private String _indexType;
    private String _wordlistDocumentName;
    private IndexStatus _indexStatus;

    public boolean getIndexed() {
        return _indexed;
    }

    public void setIndexed(boolean value) {
        _indexed = value;
    }

    public String getIndexType() {
        return _indexType;
    }

    public void setIndexType(String value) {
        _indexType = value;
    }

    public String getWordlistDocumentName() {
        return _wordlistDocumentName;
    }

    public void setWordlistDocumentName(String value) {
        _wordlistDocumentName = value;
    }

    public IndexStatus getIndexStatus() {
        return _indexStatus;
    }

    public void setIndexStatus(IndexStatus value) {
        _indexStatus = value;
    }
}
