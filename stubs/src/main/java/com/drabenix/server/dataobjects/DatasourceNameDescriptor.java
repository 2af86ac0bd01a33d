// Stand-in for the Castor descriptor of the DatasourceName data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link DatasourceName}: introspection, matching elements in any namespace.
 */
public class DatasourceNameDescriptor extends DataObjectDescriptor {
    public DatasourceNameDescriptor() {
        super(DatasourceName.class, null, null);
    }
}
