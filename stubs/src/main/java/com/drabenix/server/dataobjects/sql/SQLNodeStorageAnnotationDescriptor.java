// Stand-in for the Castor descriptor of the SQLNodeStorageAnnotation data object (outside library).
package com.drabenix.server.dataobjects.sql;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link SQLNodeStorageAnnotation}: introspection, matching elements in any namespace.
 */
public class SQLNodeStorageAnnotationDescriptor extends DataObjectDescriptor {
    public SQLNodeStorageAnnotationDescriptor() {
        super(SQLNodeStorageAnnotation.class, null, null);
    }
}
