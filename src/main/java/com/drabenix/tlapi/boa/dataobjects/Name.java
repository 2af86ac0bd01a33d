/*
 * Holds one table or view name together with its schema and a view flag; the name itself is kept
 * as the element's text content.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * A table or view: &lt;name table-schema="..." is-view="true|false"&gt;name&lt;/name&gt;.
 */
public class Name {
    private String _tableSchema;
    /**
     * False unless set, which marks the entry as a table rather than a view.
     */
    private boolean _isView;
    private String _content;

    public String getTableSchema() {
        return _tableSchema;
    }

    public void setTableSchema(String value) {
        _tableSchema = value;
    }

    public boolean getIsView() {
        return _isView;
    }

    public void setIsView(boolean value) {
        _isView = value;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String value) {
        _content = value;
    }
}
