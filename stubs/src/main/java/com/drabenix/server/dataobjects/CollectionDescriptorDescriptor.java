// Stand-in for the Castor descriptor of the CollectionDescriptor data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link CollectionDescriptor}: introspection, matching elements in any namespace.
 */
public class CollectionDescriptorDescriptor extends DataObjectDescriptor {
    public CollectionDescriptorDescriptor() {
        super(CollectionDescriptor.class, null, null);
    }
}
