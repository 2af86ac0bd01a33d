// Stand-in for the Castor descriptor of the StorageData data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link StorageData}: introspection, matching elements in any namespace.
 */
public class StorageDataDescriptor extends DataObjectDescriptor {
    public StorageDataDescriptor() {
        super(StorageData.class, null, null);
    }
}
