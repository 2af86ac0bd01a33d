package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Column}: introspection, matching elements in any namespace.
 */
public class ColumnDescriptor extends DataObjectDescriptor {
    public ColumnDescriptor() {
        super(Column.class, null, null);
    }
}
