/*
 * Holds one entry of a collection list as a plain bean that Castor fills through its setters: the
 * collection, data source and parent database ids, an SQL flag and a description.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * One collection of a collection list: id, data source, parent database, is-sql and description.
 */
public class Coll {
    private String _id;
    private String _datasource;
    private String _parentDatabase;
    private boolean _isSQL;
    private String _description;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }

    public String getDatasource() {
        return _datasource;
    }

    public void setDatasource(String value) {
        _datasource = value;
    }

    public String getParentDatabase() {
        return _parentDatabase;
    }

    public void setParentDatabase(String value) {
        _parentDatabase = value;
    }

    /**
     * Named getIsSQL rather than isSQL; introspection turns it into the XML name is-sQL, which
     * DataObjectDescriptor also matches as is-sql.
     */
    public boolean getIsSQL() {
        return _isSQL;
    }

    public void setIsSQL(boolean value) {
        _isSQL = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }
}
