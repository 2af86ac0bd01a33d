package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link PrimaryKeys}: introspection, matching elements in any namespace.
 */
public class PrimaryKeysDescriptor extends DataObjectDescriptor {
    public PrimaryKeysDescriptor() {
        super(PrimaryKeys.class, null, null);
    }
}
