// Stand-in for the server's node definitions data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

/**
 * The nodes of a collection's structure: &lt;node-definitions&gt;&lt;node .../&gt;...&lt;/node-definitions&gt;.
 */
public class NodeDefinitions {
    private final ArrayList _nodeList = new ArrayList();

    public NodeDefinitionData[] getNode() {
        return (NodeDefinitionData[]) _nodeList.toArray(new NodeDefinitionData[_nodeList.size()]);
    }

    public NodeDefinitionData getNode(int index) {
        return (NodeDefinitionData) _nodeList.get(index);
    }

    public int getNodeCount() {
        return _nodeList.size();
    }

    public void addNode(NodeDefinitionData value) {
        _nodeList.add(value);
    }
}
