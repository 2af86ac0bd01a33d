package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link PotentialPrimaryKeyColumns}: introspection, matching elements in any namespace.
 */
public class PotentialPrimaryKeyColumnsDescriptor extends DataObjectDescriptor {
    public PotentialPrimaryKeyColumnsDescriptor() {
        super(PotentialPrimaryKeyColumns.class, null, null);
    }
}
