package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Sessions}: introspection, matching elements in any namespace.
 */
public class SessionsDescriptor extends DataObjectDescriptor {
    public SessionsDescriptor() {
        super(Sessions.class, null, null);
    }
}
