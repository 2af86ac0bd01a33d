package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Collections}: introspection, matching elements in any namespace.
 */
public class CollectionsDescriptor extends DataObjectDescriptor {
    public CollectionsDescriptor() {
        super(Collections.class, null, null);
    }
}
