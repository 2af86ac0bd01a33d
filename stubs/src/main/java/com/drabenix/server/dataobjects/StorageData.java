// Stand-in for the server's collection storage data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * How a collection is stored; compression is 0 (none) or 10. sql.SQLStorageData adds the SQL table.
 */
public class StorageData {
    private int _compression;

    public int getCompression() {
        return _compression;
    }

    public void setCompression(int value) {
        _compression = value;
    }
}
