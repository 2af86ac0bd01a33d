/*
 * Keeps the table and view names in the order addName receives them.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * The names of the tables and views.
 */
public class TableAndViewNames {
    private final ArrayList _nameList = new ArrayList();

    public Name[] getName() {
        // Each call builds a new array; with no names added it has length zero.
        return (Name[]) _nameList.toArray(new Name[_nameList.size()]);
    }

    public void addName(Name value) {
        _nameList.add(value);
    }
}
