// Stand-in for the Castor descriptor of the NodeStorageAnnotation data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link NodeStorageAnnotation}: introspection, matching elements in any namespace.
 */
public class NodeStorageAnnotationDescriptor extends DataObjectDescriptor {
    public NodeStorageAnnotationDescriptor() {
        super(NodeStorageAnnotation.class, null, null);
    }
}
