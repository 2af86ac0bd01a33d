package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Users}: introspection, matching elements in any namespace.
 */
public class UsersDescriptor extends DataObjectDescriptor {
    public UsersDescriptor() {
        super(Users.class, null, null);
    }
}
