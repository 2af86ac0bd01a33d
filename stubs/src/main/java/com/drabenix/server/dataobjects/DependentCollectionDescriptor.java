// Stand-in for the Castor descriptor of the DependentCollection data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link DependentCollection}: introspection, matching elements in any namespace.
 */
public class DependentCollectionDescriptor extends DataObjectDescriptor {
    public DependentCollectionDescriptor() {
        super(DependentCollection.class, null, null);
    }
}
