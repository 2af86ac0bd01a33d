/*
 * Plain holder for one data source's id, adapter and SQL flag; each value is only stored and
 * returned, with no checks, so nulls pass through.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * One data source of a data source list.
 */
public class Ds {
    private String _id;
    private String _adapter;
    /**
     * False until setIsSQL is called.
     */
    private boolean _isSQL;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }

    public String getAdapter() {
        return _adapter;
    }

    public void setAdapter(String value) {
        _adapter = value;
    }

    public boolean getIsSQL() {
        return _isSQL;
    }

    public void setIsSQL(boolean value) {
        _isSQL = value;
    }
}
