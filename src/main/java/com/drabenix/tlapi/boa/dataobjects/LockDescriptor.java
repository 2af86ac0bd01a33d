package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Lock}: introspection, matching elements in any namespace.
 */
public class LockDescriptor extends DataObjectDescriptor {
    public LockDescriptor() {
        super(Lock.class, null, null);
    }
}
