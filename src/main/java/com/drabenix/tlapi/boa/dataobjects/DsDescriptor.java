package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Ds}: introspection, matching elements in any namespace.
 */
public class DsDescriptor extends DataObjectDescriptor {
    public DsDescriptor() {
        super(Ds.class, null, null);
    }
}
