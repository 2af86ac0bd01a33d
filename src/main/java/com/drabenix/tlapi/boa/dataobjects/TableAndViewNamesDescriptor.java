package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link TableAndViewNames}: introspection, matching elements in any namespace.
 */
public class TableAndViewNamesDescriptor extends DataObjectDescriptor {
    public TableAndViewNamesDescriptor() {
        super(TableAndViewNames.class, null, null);
    }
}
