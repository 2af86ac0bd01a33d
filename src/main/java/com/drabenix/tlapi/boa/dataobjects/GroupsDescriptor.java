package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Groups}: introspection, matching elements in any namespace.
 */
public class GroupsDescriptor extends DataObjectDescriptor {
    public GroupsDescriptor() {
        super(Groups.class, null, null);
    }
}
