package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Query}: introspection, matching elements in any namespace.
 */
public class QueryDescriptor extends DataObjectDescriptor {
    public QueryDescriptor() {
        super(Query.class, null, null);
    }
}
