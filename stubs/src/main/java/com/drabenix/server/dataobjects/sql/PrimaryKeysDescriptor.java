// Stand-in for the Castor descriptor of the PrimaryKeys data object (outside library).
package com.drabenix.server.dataobjects.sql;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link PrimaryKeys}: introspection, matching elements in any namespace.
 */
public class PrimaryKeysDescriptor extends DataObjectDescriptor {
    public PrimaryKeysDescriptor() {
        super(PrimaryKeys.class, null, null);
    }
}
