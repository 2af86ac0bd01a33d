// Stand-in for the server's SQL table name data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.sql;

/**
 * An SQL table: &lt;table-name table-schema="..."&gt;name&lt;/table-name&gt;.
 */
public class TableName {
    private String _tableSchema;
    private String _content;

    public String getTableSchema() {
        return _tableSchema;
    }

    public void setTableSchema(String value) {
        _tableSchema = value;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String value) {
        _content = value;
    }
}
