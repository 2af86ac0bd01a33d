// Stand-in for the Castor descriptor of the DatasourceDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link DatasourceDescriptor}: introspection, matching elements in any namespace.
 */
public class DatasourceDescriptorDescriptor extends DataObjectDescriptor {
    public DatasourceDescriptorDescriptor() {
        super(DatasourceDescriptor.class, null, null);
    }
}
