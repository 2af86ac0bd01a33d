// Stand-in for the Castor descriptor of the GrantList data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link GrantList}: introspection, matching elements in any namespace.
 */
public class GrantListDescriptor extends DataObjectDescriptor {
    public GrantListDescriptor() {
        super(GrantList.class, null, null);
    }
}
