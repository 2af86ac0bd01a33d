/*
 * Maps long node ids to NodeIndexEntry objects in one LongKeyedHashMap and answers tree queries by
 * id. StreamListenerIOAdapterImpl fills it while parsing, linking entries through parent ids and
 * per-entry child and attribute id lists. Readers look up an entry, then resolve each id in a
 * slice of its lists back through the same map. Every method except addNode throws
 * NullPointerException when the requested id has no entry. The map is not synchronized here.
 */
package com.drabenix.remotetlapi.xql.impl.cache;

import com.drabenix.util.LongKeyedHashMap;

public final class NodeIndex
{
    private final LongKeyedHashMap m_nodes=new LongKeyedHashMap();

    /**
     * Returns the entry previously stored under nodeID, or null if none; a duplicate id silently
     * replaces the older entry.
     */
    public final NodeIndexEntry addNode(long nodeID,NodeIndexEntry node)
    {
        assert node!=null:"The parameter 'node' should not be NULL.";

        NodeIndexEntry previousNode=(NodeIndexEntry)m_nodes.put(nodeID,node);

        return(previousNode);
    }

    public final NodeIndexEntry getNode(long nodeID)
    {
        NodeIndexEntry node=(NodeIndexEntry)m_nodes.get(nodeID);

        if (node==null)
        {
            throw(new NullPointerException("The node id of "+nodeID+" does not point to a valid node."));
        }

        return(node);
    }

    /**
     * Element 0 is the requested node and each later element is the parent of the one before it;
     * the walk stops at the first entry whose parent id is -1.
     */
    public final NodeIndexEntry[] getPathToRoot(long nodeID)
    {
        NodeIndexEntry node=(NodeIndexEntry)m_nodes.get(nodeID);

        if (node==null)
        {
            throw(new NullPointerException("The node id of "+nodeID+" does not point to a valid node."));
        }

        long parentID;
        NodeIndexEntry[] pathNodes=new NodeIndexEntry[1];

        pathNodes[0]=node;

        int i=1;

        while ((parentID=node.getParentID())!=-1)
        {
            // The parent lookup is not checked, so a parent id with no entry puts null here and
            // the next getParentID call throws NullPointerException.
            node=(NodeIndexEntry)m_nodes.get(parentID);
            // The array grows by exactly one slot per level, so a path of depth d copies about
            // d*d/2 references in total.
            NodeIndexEntry[] grownNodes=new NodeIndexEntry[i+1];
            System.arraycopy(pathNodes,0,grownNodes,0,i);
            pathNodes=grownNodes;
            pathNodes[i]=node;
            i++;
        }

        return(pathNodes);
    }

    /**
     * Both indexes are inclusive positions in the entry's attribute list: start 1 and end 3 yield
     * three entries, in list order.
     */
    public final NodeIndexEntry[] getAttributeNodes(long nodeID,int startNodeIndex,int endNodeIndex)
    {
        assert startNodeIndex>-1:"The parameter 'startNodeIndex' should be zero (0) or greater.";
        assert endNodeIndex>=startNodeIndex:"The parameter 'endNodeIndex' should be greater than or equal to the parameter 'startNodeIndex'.";

        NodeIndexEntry node=(NodeIndexEntry)m_nodes.get(nodeID);

        if (node==null)
        {
            throw(new NullPointerException("The node id of "+nodeID+" does not point to a valid node."));
        }

        // Range checks live only in asserts; with assertions off, an out-of-range slice fails
        // inside NodeIndexEntry.getAttributes.
        long[] nodeKeys=node.getAttributes(startNodeIndex,endNodeIndex);
        int nodeKeysCount=nodeKeys.length;
        NodeIndexEntry[] nodes=new NodeIndexEntry[nodeKeysCount];

        for (int i=0;i<nodeKeysCount;i++)
        {
            // An attribute id that has no entry of its own leaves a null in the result.
            nodes[i]=(NodeIndexEntry)m_nodes.get(nodeKeys[i]);
        }

        return(nodes);
    }

    public final int getAttributeCount(long nodeID)
    {
        NodeIndexEntry node=(NodeIndexEntry)m_nodes.get(nodeID);

        if (node==null)
        {
            throw(new NullPointerException("The node id of "+nodeID+" does not point to a valid node."));
        }

        int childCount=node.getAttributeCount();

        return(childCount);
    }

    /**
     * Same inclusive slicing as getAttributeNodes, applied to the child list.
     */
    public final NodeIndexEntry[] getChildNodes(long nodeID,int startNodeIndex,int endNodeIndex)
    {
        assert startNodeIndex>-1:"The parameter 'startNodeIndex' should be zero (0) or greater.";
        assert endNodeIndex>=startNodeIndex:"The parameter 'endNodeIndex' should be greater than or equal to the parameter 'startNodeIndex'.";

        NodeIndexEntry node=(NodeIndexEntry)m_nodes.get(nodeID);

        if (node==null)
        {
            throw(new NullPointerException("The node id of "+nodeID+" does not point to a valid node."));
        }

        long[] nodeKeys=node.getChildren(startNodeIndex,endNodeIndex);
        int nodeKeysCount=nodeKeys.length;
        NodeIndexEntry[] nodes=new NodeIndexEntry[nodeKeysCount];

        for (int i=0;i<nodeKeysCount;i++)
        {
            // A child id with no entry of its own leaves a null in the result.
            nodes[i]=(NodeIndexEntry)m_nodes.get(nodeKeys[i]);
        }

        return(nodes);
    }

    public final int getChildCount(long nodeID)
    {
        NodeIndexEntry node=(NodeIndexEntry)m_nodes.get(nodeID);

        if (node==null)
        {
            throw(new NullPointerException("The node id of "+nodeID+" does not point to a valid node."));
        }

        int childCount=node.getChildCount();

        return(childCount);
    }

    /**
     * True once the listener has marked this node's subtree as fully stored; the flag is never
     * reset.
     */
    public final boolean isTreeComplete(long nodeID)
    {
        NodeIndexEntry node=(NodeIndexEntry)m_nodes.get(nodeID);

        if (node==null)
        {
            throw(new NullPointerException("The node id of "+nodeID+" does not point to a valid node."));
        }

        boolean returnValue=node.isTreeComplete();

        return(returnValue);
    }
}
