// Stand-in for the Castor descriptor of the NodeDefinitions data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link NodeDefinitions}: introspection, matching elements in any namespace.
 */
public class NodeDefinitionsDescriptor extends DataObjectDescriptor {
    public NodeDefinitionsDescriptor() {
        super(NodeDefinitions.class, null, null);
    }
}
