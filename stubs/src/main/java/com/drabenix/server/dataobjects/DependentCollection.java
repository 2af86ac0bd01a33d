// Stand-in for the server's dependent collection data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * One collection stored in a data source, by URI.
 */
public class DependentCollection {
    private String _uri;

    public String getUri() {
        return _uri;
    }

    public void setUri(String value) {
        _uri = value;
    }
}
