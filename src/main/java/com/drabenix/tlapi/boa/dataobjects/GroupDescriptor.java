package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Group}: introspection, matching elements in any namespace.
 */
public class GroupDescriptor extends DataObjectDescriptor {
    public GroupDescriptor() {
        super(Group.class, null, null);
    }
}
