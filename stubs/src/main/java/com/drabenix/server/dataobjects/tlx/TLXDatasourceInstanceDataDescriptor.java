// Stand-in for the Castor descriptor of the TLXDatasourceInstanceData data object (outside library).
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link TLXDatasourceInstanceData}: introspection, matching elements in any namespace.
 */
public class TLXDatasourceInstanceDataDescriptor extends DataObjectDescriptor {
    public TLXDatasourceInstanceDataDescriptor() {
        super(TLXDatasourceInstanceData.class, null, null);
    }
}
