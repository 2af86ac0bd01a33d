// Stand-in for the Castor descriptor of the AdapterDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link AdapterDescriptor}: introspection, matching elements in any namespace.
 */
public class AdapterDescriptorDescriptor extends DataObjectDescriptor {
    public AdapterDescriptorDescriptor() {
        super(AdapterDescriptor.class, null, null);
    }
}
