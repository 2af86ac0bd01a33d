// Stand-in for the server's SQL primary key data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.sql;

import java.util.ArrayList;

/**
 * The primary key columns of an SQL collection's table.
 */
public class PrimaryKeys {
    private final ArrayList _columnList = new ArrayList();

    public String[] getColumn() {
        return (String[]) _columnList.toArray(new String[_columnList.size()]);
    }

    public String getColumn(int index) {
        return (String) _columnList.get(index);
    }

    public int getColumnCount() {
        return _columnList.size();
    }

    public void addColumn(String value) {
        _columnList.add(value);
    }
}
