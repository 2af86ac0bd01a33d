package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Coll}: introspection, matching elements in any namespace.
 */
public class CollDescriptor extends DataObjectDescriptor {
    public CollDescriptor() {
        super(Coll.class, null, null);
    }
}
