// Stand-in for the Castor descriptor of the UserDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link UserDescriptor}: introspection, matching elements in any namespace.
 */
public class UserDescriptorDescriptor extends DataObjectDescriptor {
    public UserDescriptorDescriptor() {
        super(UserDescriptor.class, null, null);
    }
}
