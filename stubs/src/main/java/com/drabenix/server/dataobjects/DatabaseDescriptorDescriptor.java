// Stand-in for the Castor descriptor of the DatabaseDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link DatabaseDescriptor}: introspection, matching elements in any namespace.
 */
public class DatabaseDescriptorDescriptor extends DataObjectDescriptor {
    public DatabaseDescriptorDescriptor() {
        super(DatabaseDescriptor.class, null, null);
    }
}
