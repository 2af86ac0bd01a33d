package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link User}: introspection, matching elements in any namespace.
 */
public class UserDescriptor extends DataObjectDescriptor {
    public UserDescriptor() {
        super(User.class, null, null);
    }
}
