package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Queries}: introspection, matching elements in any namespace.
 */
public class QueriesDescriptor extends DataObjectDescriptor {
    public QueriesDescriptor() {
        super(Queries.class, null, null);
    }
}
