// Stand-in for the Castor descriptor of the SQLStorageData data object (outside library).
package com.drabenix.server.dataobjects.sql;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link SQLStorageData}: introspection, matching elements in any namespace.
 */
public class SQLStorageDataDescriptor extends DataObjectDescriptor {
    public SQLStorageDataDescriptor() {
        super(SQLStorageData.class, null, null);
    }
}
