// Stand-in for the Castor descriptor of the GroupDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link GroupDescriptor}: introspection, matching elements in any namespace.
 */
public class GroupDescriptorDescriptor extends DataObjectDescriptor {
    public GroupDescriptorDescriptor() {
        super(GroupDescriptor.class, null, null);
    }
}
