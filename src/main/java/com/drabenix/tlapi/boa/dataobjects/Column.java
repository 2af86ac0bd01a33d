/*
 * Holds one SQL column as a bean filled through its setters, with name, type and primary-key flag;
 * SQLColumn copies these three into a read-only form.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * A column of an SQL table: &lt;column name="..." type="..." primary-key="true|false"/&gt;.
 */
public class Column {
    private String _name;
    private String _type;
    private boolean _primaryKey;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public String getType() {
        return _type;
    }

    public void setType(String value) {
        _type = value;
    }

    public boolean getPrimaryKey() {
        return _primaryKey;
    }

    public void setPrimaryKey(boolean value) {
        _primaryKey = value;
    }
}
