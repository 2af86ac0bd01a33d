// Stand-in for the Castor descriptor of the IndexStatus data object (outside library).
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link IndexStatus}: introspection, matching elements in any namespace.
 */
public class IndexStatusDescriptor extends DataObjectDescriptor {
    public IndexStatusDescriptor() {
        super(IndexStatus.class, null, null);
    }
}
