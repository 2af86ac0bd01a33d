/*
 * Ordered list of Column entries, read whole as a new array, by zero-based index, or as a count;
 * addColumn appends in order and keeps duplicates.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * The columns of an SQL table.
 */
public class PotentialPrimaryKeyColumns {
    private final ArrayList _columnList = new ArrayList();

    public Column[] getColumn() {
        return (Column[]) _columnList.toArray(new Column[_columnList.size()]);
    }

    /**
     * An index outside 0 to getColumnCount() - 1 throws IndexOutOfBoundsException.
     */
    public Column getColumn(int index) {
        return (Column) _columnList.get(index);
    }

    public int getColumnCount() {
        return _columnList.size();
    }

    public void addColumn(Column value) {
        _columnList.add(value);
    }
}
