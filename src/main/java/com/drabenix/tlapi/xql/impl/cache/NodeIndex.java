package com.drabenix.tlapi.xql.impl.cache;

import com.drabenix.util.LongKeyedHashMap;

/**
 * This class maintains the nodes of a tree structure, keyed by their node IDs.
 * @see NodeIndexEntry
 */
public final class NodeIndex
{
	/**
	 * The collection of nodes in this index, keyed by node ID.
	 */
	private final LongKeyedHashMap m_nodes;


	/**
	 * Creates a new instance of this class.
	 */
	public NodeIndex()
	{
		// Keys are the long node IDs given to addNode, and every stored value is a NodeIndexEntry
		// because addNode accepts nothing else. The casts in every getter rely on that.
		m_nodes = new LongKeyedHashMap();
	}


	/**
	 * Adds the given node to this index. If an entry already exists, then its replaced.
	 * @param nodeID The unique ID of the node to add.
	 * @param node The node to add. This parameter cannot be <code>null</code>.
	 * @return The previous entry that was stored in the map using the given node ID, <code>null</code>
	 * if one did not exist.
	 * @product.signature
	 */
	public final NodeIndexEntry addNode(long nodeID, NodeIndexEntry node)
	{
        // This is checked only when assertions are enabled. Otherwise a null entry is not rejected
        // here.
        assert node != null : "The parameter 'node' should not be NULL.";

		// A second entry under the same ID replaces the first. Entries that list this ID as a
		// child or attribute hold only the ID, so they now resolve to the new entry.
		NodeIndexEntry previousNode = (NodeIndexEntry)m_nodes.put(nodeID, node);
		return previousNode;
	}


	/**
	 * Gets a <code>NodeIndexEntry</code> from this class's data structures. 
	 * @param nodeID The unique ID of the node in the tree to retrieve.
	 * @return The <code>NodeIndexEntry</code> that matches the given node ID.
	 * @exception NullPointerException If the given node ID does not refer to a valid node.
	 * @product.signature
	 */
	public final NodeIndexEntry getNode(long nodeID)
    {
		// An unknown ID throws a NullPointerException naming the ID, so callers never receive a
		// null entry from this method.
		NodeIndexEntry node = (NodeIndexEntry)m_nodes.get(nodeID);
        if (node == null)
            throw new NullPointerException("The node id of " + nodeID + " does not point to a valid node.");

        return node;
    }


	/**
	 *  Gets a complete list of <code>NodeIndexEntry</code>s that represent a path from the
     * given node to the root.
	 * @param nodeID The unique ID of the node in the tree to return the path for.
	 * @return The nodes on the path, starting with the node that matches the given node ID.
	 * @exception NullPointerException If the given node ID does not refer to a valid node.
	 * @product.signature
	 */
	public final NodeIndexEntry[] getPathToRoot(long nodeID)
    {
		NodeIndexEntry node = (NodeIndexEntry)m_nodes.get(nodeID);
        if (node == null)
            throw new NullPointerException("The node id of " + nodeID + " does not point to a valid node.");

        java.util.ArrayList pathNodes = new java.util.ArrayList();
        pathNodes.add(node);
        long parentID;
        // The master root is its own parent (0), so the walk ends there.
        while ((parentID = node.getParentID()) != -1L && parentID != node.getNodeID())
        {
    		node = (NodeIndexEntry)m_nodes.get(parentID);
            pathNodes.add(node);
        }

        return ((NodeIndexEntry[]) pathNodes.toArray(new NodeIndexEntry[pathNodes.size()]));
    }


	/**
	 * Returns a subset of a list of attribute nodes from the given node. 
	 * @param nodeID The node ID to get the list of attributes of.
	 * @param startNodeIndex The index of the first attribute to include in the list.
	 * @param endNodeIndex The index of the last attribute to include in the list.
	 * @return A list of attribute <code>NodeIndexEntry</code>s defined by the given parameters. The
	 * returned array will be of length <code>endNodeIndex</code> minus <code>startNodeIndex</code> plus one.
	 * @exception NullPointerException If the given node ID does not refer to a valid node.
	 * @product.signature
	 */
	public final NodeIndexEntry[] getAttributeNodes(long nodeID, int startNodeIndex, int endNodeIndex)
    {
        assert startNodeIndex > -1 : "The parameter 'startNodeIndex' should be zero (0) or greater.";
        assert endNodeIndex >= startNodeIndex : "The parameter 'endNodeIndex' should be greater than or equal " +
                                                "to the parameter 'startNodeIndex'.";

		NodeIndexEntry node = (NodeIndexEntry)m_nodes.get(nodeID);
        if (node == null)
            throw new NullPointerException("The node id of " + nodeID + " does not point to a valid node.");

        // Both indices are inclusive, so start 2 and end 4 yields three IDs. The range is checked
        // by the entry, not by this index.
        long[] nodeKeys = node.getAttributes(startNodeIndex, endNodeIndex);
        int nodeKeysCount = nodeKeys.length;
        NodeIndexEntry[] nodes = new NodeIndexEntry[nodeKeysCount];
        for (int i = 0; i < nodeKeysCount; i++)
        {
            // Each ID is resolved separately. An ID that was never added to this index gives a
            // null element, not an exception.
            nodes[i] = (NodeIndexEntry)m_nodes.get(nodeKeys[i]);
        }
        return (nodes);
    }


	/**
	 * Returns the count of attributes for the given node.
	 * @param nodeID The node ID to get the number of attributes from.
	 * @return The number of attributes associated with the given node.
	 * @exception NullPointerException If the given node ID does not refer to a valid node.
	 * @product.signature
	 */
	public final int getAttributeCount(long nodeID)
    {
		NodeIndexEntry node = (NodeIndexEntry)m_nodes.get(nodeID);
        if (node == null)
            throw new NullPointerException("The node id of " + nodeID + " does not point to a valid node.");

        int childCount = node.getAttributeCount();
        return (childCount);
    }


	/**
	 * Returns a subset of a list of child nodes from the given node. 
	 * @param nodeID The node ID to get the list of children of.
	 * @param startNodeIndex The index of the first child to include in the list.
	 * @param endNodeIndex The index of the last child to include in the list.
	 * @return A list of child <code>NodeIndexEntry</code>s defined by the given parameters. The
	 * returned array will be of length <code>endNodeIndex</code> minus <code>startNodeIndex</code> plus one.
	 * @exception NullPointerException If the given node ID does not refer to a valid node.
	 * @product.signature
	 */
	public final NodeIndexEntry[] getChildNodes(long nodeID, int startNodeIndex, int endNodeIndex)
    {
        assert startNodeIndex > -1 : "The parameter 'startNodeIndex' should be zero (0) or greater.";
        assert endNodeIndex >= startNodeIndex : "The parameter 'endNodeIndex' should be greater than or equal " +
                                                "to the parameter 'startNodeIndex'.";

		NodeIndexEntry node = (NodeIndexEntry)m_nodes.get(nodeID);
        if (node == null)
            throw new NullPointerException("The node id of " + nodeID + " does not point to a valid node.");

        // Both indices are inclusive, so start 0 and end 2 yields three child IDs.
        long[] nodeKeys = node.getChildren(startNodeIndex, endNodeIndex);
        int nodeKeysCount = nodeKeys.length;
        NodeIndexEntry[] nodes = new NodeIndexEntry[nodeKeysCount];
        for (int i = 0; i < nodeKeysCount; i++)
        {
            // A child ID that was never added to this index gives a null element, not an
            // exception.
            nodes[i] = (NodeIndexEntry)m_nodes.get(nodeKeys[i]);
        }
        return (nodes);
    }


	/**
	 * Returns the count of child nodes for the given node.
	 * @param nodeID The node ID to get the number of children from.
	 * @return The number of children associated with the given node.
	 * @exception NullPointerException If the given node ID does not refer to a valid node.
	 * @product.signature
	 */
	public final int getChildCount(long nodeID)
    {
		NodeIndexEntry node = (NodeIndexEntry)m_nodes.get(nodeID);
        if (node == null)
            throw new NullPointerException("The node id of " + nodeID + " does not point to a valid node.");

        int childCount = node.getChildCount();
        return (childCount);
    }


	/**
	 * Returns whether the tree of nodes rooted at the given node is complete - that is, whether the *entire*
     * subtree has been cached.
	 * @param nodeID The node ID to check the status of the tree.
	 * @return <code>true</code> if the entire tree has been cached otherwise <code>false</code>.
	 * @exception NullPointerException If the given node ID does not refer to a valid node.
	 * @product.signature
	 */
	public final boolean isTreeComplete(long nodeID)
    {
		boolean returnValue;

        NodeIndexEntry node = (NodeIndexEntry)m_nodes.get(nodeID);
        if (node == null)
        {
            // The index's identity is printed before throwing. It can then be matched against the
            // index the listener printed when it added the master root.
            System.err.println("Missing node in NodeIndex (" + this.toString() + ")");
            throw new NullPointerException("The node id of " + nodeID + " does not point to a valid node.");
        }

        // This returns only the flag set by the stream listener. Nothing here walks the subtree.
        returnValue = node.isTreeComplete();

        return (returnValue);
    }

} // NodeIndex
