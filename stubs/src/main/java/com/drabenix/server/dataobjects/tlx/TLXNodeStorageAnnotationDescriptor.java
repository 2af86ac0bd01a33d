// Stand-in for the Castor descriptor of the TLXNodeStorageAnnotation data object (outside library).
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link TLXNodeStorageAnnotation}: introspection, matching elements in any namespace.
 */
public class TLXNodeStorageAnnotationDescriptor extends DataObjectDescriptor {
    public TLXNodeStorageAnnotationDescriptor() {
        super(TLXNodeStorageAnnotation.class, null, null);
    }
}
