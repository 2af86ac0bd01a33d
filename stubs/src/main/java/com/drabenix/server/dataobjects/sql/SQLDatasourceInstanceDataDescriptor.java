// Stand-in for the Castor descriptor of the server's SQL data source instance data object (outside library).
package com.drabenix.server.dataobjects.sql;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link SQLDatasourceInstanceData}: introspection, matching elements in any namespace.
 */
public class SQLDatasourceInstanceDataDescriptor extends DataObjectDescriptor {
    public SQLDatasourceInstanceDataDescriptor() {
        super(SQLDatasourceInstanceData.class, null, null);
    }
}
