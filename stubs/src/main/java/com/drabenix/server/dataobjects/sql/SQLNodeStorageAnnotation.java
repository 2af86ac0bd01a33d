// Stand-in for the server's SQL node storage data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.sql;

import com.drabenix.server.dataobjects.NodeStorageAnnotation;

/**
 * The SQL column a node of an SQL collection is stored in.
 */
public class SQLNodeStorageAnnotation extends NodeStorageAnnotation {
    private String _sqlType;
    private String _columnName;

    public String getSqlType() {
        return _sqlType;
    }

    public void setSqlType(String value) {
        _sqlType = value;
    }

    public String getColumnName() {
        return _columnName;
    }

    public void setColumnName(String value) {
        _columnName = value;
    }
}
