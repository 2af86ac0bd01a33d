// Stand-in for the Castor descriptor of the PathaliasDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link PathaliasDescriptor}: introspection, matching elements in any namespace.
 */
public class PathaliasDescriptorDescriptor extends DataObjectDescriptor {
    public PathaliasDescriptorDescriptor() {
        super(PathaliasDescriptor.class, null, null);
    }
}
