// Stand-in for the Castor descriptor of the DependentCollections data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link DependentCollections}: introspection, matching elements in any namespace.
 */
public class DependentCollectionsDescriptor extends DataObjectDescriptor {
    public DependentCollectionsDescriptor() {
        super(DependentCollections.class, null, null);
    }
}
