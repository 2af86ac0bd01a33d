// Stand-in for the Castor descriptor of the GroupMembership data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link GroupMembership}: introspection, matching elements in any namespace.
 */
public class GroupMembershipDescriptor extends DataObjectDescriptor {
    public GroupMembershipDescriptor() {
        super(GroupMembership.class, null, null);
    }
}
