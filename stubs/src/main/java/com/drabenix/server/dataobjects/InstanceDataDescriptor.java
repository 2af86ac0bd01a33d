// Stand-in for the Castor descriptor of the InstanceData data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link InstanceData}: introspection, matching elements in any namespace.
 */
public class InstanceDataDescriptor extends DataObjectDescriptor {
    public InstanceDataDescriptor() {
        super(InstanceData.class, null, null);
    }
}
