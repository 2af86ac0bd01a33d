// Stand-in for the Castor descriptor of the server's SQL table name data object (outside library).
package com.drabenix.server.dataobjects.sql;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link TableName}: introspection, matching elements in any namespace, with the property content bound to the element's text.
 */
public class TableNameDescriptor extends DataObjectDescriptor {
    public TableNameDescriptor() {
        super(TableName.class, "content", null);
    }
}
