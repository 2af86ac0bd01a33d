// Stand-in for the Castor descriptor of the BackupDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link BackupDescriptor}: introspection, matching elements in any namespace.
 */
public class BackupDescriptorDescriptor extends DataObjectDescriptor {
    public BackupDescriptorDescriptor() {
        super(BackupDescriptor.class, null, null);
    }
}
