// Stand-in for the server's SQL collection storage data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.sql;

import com.drabenix.server.dataobjects.StorageData;

/**
 * The SQL table of a collection: table-name and primary-keys.
 */
public class SQLStorageData extends StorageData {
    private TableName _tableName;
    private PrimaryKeys _primaryKeys = new PrimaryKeys();

    public TableName getTableName() {
        return _tableName;
    }

    public void setTableName(TableName value) {
        _tableName = value;
    }

    public PrimaryKeys getPrimaryKeys() {
        return _primaryKeys;
    }

    public void setPrimaryKeys(PrimaryKeys value) {
        _primaryKeys = value;
    }
}
