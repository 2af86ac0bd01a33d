package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Locks}: introspection, matching elements in any namespace.
 */
public class LocksDescriptor extends DataObjectDescriptor {
    public LocksDescriptor() {
        super(Locks.class, null, null);
    }
}
