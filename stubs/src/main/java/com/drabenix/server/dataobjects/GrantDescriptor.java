// Stand-in for the Castor descriptor of the server's permission grant data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link Grant}: introspection, matching elements in any namespace, with aliases permissionName.
 */
public class GrantDescriptor extends DataObjectDescriptor {
    public GrantDescriptor() {
        super(Grant.class, null, new String[] {"permission", "permissionName"});
    }
}
