package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.dataobjects.Column;

/**
 * A column of an SQL table, as {@link SQLTable#getColumns()} returns it.
 */
public final class SQLColumn {

    private final String m_name;

    private final String m_type;

    private final boolean m_isPrimaryKey;

    public SQLColumn(final Column column) {
        m_name = column.getName();
        m_type = column.getType();
        m_isPrimaryKey = column.getPrimaryKey();
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return the column's SQL type
     */
    public String getType() {
        return m_type;
    }

    /**
     * @return true if the column belongs to the table's primary key
     */
    public boolean isPrimaryKey() {
        return m_isPrimaryKey;
    }
}
