// Stand-in for the server's collection's data source data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * The data source a collection belongs to.
 */
public class DatasourceName {
    private String _name;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }
}
