// Stand-in for the Castor descriptor of the NodeDefinitionData data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link NodeDefinitionData}: introspection, matching elements in any namespace.
 */
public class NodeDefinitionDataDescriptor extends DataObjectDescriptor {
    public NodeDefinitionDataDescriptor() {
        super(NodeDefinitionData.class, null, null);
    }
}
