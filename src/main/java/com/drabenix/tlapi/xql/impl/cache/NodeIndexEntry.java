package com.drabenix.tlapi.xql.impl.cache;

import com.drabenix.util.UnsyncStringBuffer;

/**
 * This class represents a single entry in the <code>NodeIndex</code> as identified by the
 * given <code>nodeID</code>.
 * @see NodeIndex
 */
public class NodeIndexEntry
{
    /**
     * Keeps track of this node's Node ID.
     */
    private final long m_nodeID;

    /**
     * Keeps track of this node's node type either an attribute, node, etc... 
     */
    private int m_nodeType;

    /**
     * Keeps track of the parent's node id, zero until it is set.
     */
    private long m_parentID;

    /**
     * Array that holds attribute nodes in the document order.
     */
    private long[] m_attributes;

    /**
     * Keeps track of the number of attributes held in the array.
     */
    private int m_attributeSize;

    /**
     * Array that holds child elements in document order
     */
    private long[] m_children;

    /**
     * Keeps track of the number of children held in the array.
     */
    private int m_childrenSize;

    /**
     * Defines whether <b>all</b> of the children of this node and their children have been 
     * retrieved from the document.
     */
    private boolean m_isTreeComplete = false;

    /**
     * The offset in the document stream of the beginning of this node's markup.
     */
    private long m_offset;

    /**
     * The length of this node's markup in the stream.
     */
    private int m_length;


    /**
     * Creates a new instance of this class. The initial capacity of the attribute and child node arrays
     * is zero.
     * @param nodeID The node ID to associate with this node.
     * @product.signature
     */
    public NodeIndexEntry(long nodeID)
    {
        // Both arrays start empty. The first add grows each one to capacity 1, as computed in
        // ensureAttributeCapacity and ensureChildCapacity.
        m_nodeID = nodeID;
        m_attributes	= new long[0];
        m_children = new long[0];
		// Zero is also MASTER_ROOT_NODE_ID in StreamListenerIOAdapterImpl. So an entry whose
		// parent was never set and a child of the master root both report parent 0.
		m_parentID = 0L;
        m_attributeSize = 0;
        m_childrenSize = 0;
    }


    /**
     * Gets the unique ID of this node as specified in the constructor. 
     * @return The Node ID.
     * @product.signature
     */
    public final long getNodeID()
    {
        return (m_nodeID);
    }


    /**
     * Gets the type of this node.
     * @return The nodes type of this node.
     * @product.signature
     */
    public final int getNodeType()
    {
        return (m_nodeType);
    }


    /**
     * Sets the type of this node.
     * @param nodeType The node type of this node.
     * @product.signature
     */
    public final void setNodeType(int nodeType)
    {
        m_nodeType = nodeType;
    }


    /**
     * Sets this node's parent ID. This node is a child of the node ID specified.
     * @param nodeID The parent of this node.
     * @see NodeIndexEntry#getParentID
     * @product.signature
     */
    public final void setParentID(long nodeID)
    {
        m_parentID = nodeID;
    }


    /**
     * Gets the parent ID of this node initialized in <code>setParentID</code>. If no parent
     * was set, then zero is returned.
     * @return The parent ID of this node.
     * @see #setParentID
     * @product.signature
     */
    public final long getParentID()
    {
        return (m_parentID);
    }


    /**
     * This method sets the offset and length of this node within
     * the document stream.
     * @param offset The offset of this node in the document stream.
     * @param length The length of this node in the document stream.
     */
    public final void setContentData(long offset, int length)
    {
        // The offset is absolute within the stored stream, because the listener adds the block
        // start to it, so it is a long. The length covers a single node.
        m_offset		= offset;
        m_length	= length;
    }


    /**
     * Gets the offset set in <code>setContentData</code>.
     * @return The offset of this node in the document stream.
     * @see #setContentData
     * @product.signature
     */
    public final long getOffset()
    {
        return (m_offset);
    }


    /**
     * Gets the length of this node as set in <code>setContentData</code>.
     * @return The length of this node's content within the document stream.
     * @product.signature
     * @see #setContentData
     */
    public final int getLength()
    {
        return (m_length);
    }


    /**
     * This method adds attribute node to the collection of attribute nodes for this
     * node.
     * @param nodeID The node to add as an attribute to this node.
     * @product.signature
     */
    public final void addAttribute(long nodeID)
    {
        // Capacity must exceed the current count before the post-increment store. Otherwise the
        // write would throw ArrayIndexOutOfBoundsException.
        ensureAttributeCapacity(m_attributeSize + 1);
        m_attributes[m_attributeSize++] = nodeID;
    }


    /**
     * Gets a range of the attributes of this node, which includes namespace nodes.
     * @param startIndex The index of the first attribute to include in the list.
     * @param endIndex The index of the last attribute to include in the list.
     * @return An array of attribute node IDs.
     * @product.signature
     */
    public final long[] getAttributes(int startIndex, int endIndex)
    {
        assert endIndex < m_attributes.length :
               "Attempting to access ending index that doesnt exist [" + endIndex + "]";
        assert startIndex <= endIndex :
                "The parameter 'startIndex' should be less than or equal to the parameter 'endIndex'";

        // Both indices are inclusive: start 1 and end 3 copies three IDs.
        int length = endIndex - startIndex + 1;
        long[] attributes = new long[length];
        // The caller gets a copy, so changing the returned array does not change this entry.
        System.arraycopy(m_attributes, startIndex, attributes, 0, length);

        return (attributes);
    }


    /**
     * Gets the number of attributes for this node.
     * @return The total number of attributes for this node.
     * @product.signature
     */
    public final int getAttributeCount()
    {
        // The count is m_attributeSize, not m_attributes.length. After growth the array can hold
        // unused trailing slots.
        return (m_attributeSize);
    }


    /**
     * This method adds the specified nodeID reference to the array of children nodes for this
     * node.
     * @param nodeID The node to add as a child to this node
     * @product.signature
     */
    public final void addChild(long nodeID)
    {
        // Capacity must exceed the current count before the post-increment store, just as in
        // addAttribute.
        ensureChildCapacity(m_childrenSize + 1);
        m_children[m_childrenSize++] = nodeID;
    }


    /**
     * Gets a range of child node IDs for this node. Both indices are inclusive.
     * @param startIndex The index of the first child element to include in the list.
     * @param endIndex The index of the last child element to included in the list.
     * @return A range of child elements including indices <code>startIndex</code> through
     * <code>endIndex</code>.
     * @product.signature
     */
    public final long[] getChildren(int startIndex, int endIndex)
    {
        assert endIndex < m_children.length :
               "Attempting to access ending index that doesnt exist [" + endIndex + "]";
        assert startIndex <= endIndex :
                "The parameter 'startIndex' should be less than or equal to the parameter 'endIndex'";

        // Both indices are inclusive: start 0 and end 0 copies one ID.
        int length = endIndex - startIndex + 1;
        long[] children = new long[length];
        // The caller gets a copy, so changing the returned array does not change this entry.
        System.arraycopy(m_children, startIndex, children, 0, length);

        return (children);
    }


    /**
     * This method gets the number of child elements for this element. The current count of child
     * nodes are stored internally so that a size scan does not have to occur.
     * @return The number of child elements for this element.
     * @product.signature
     */
    public final int getChildCount()
    {
        // The count is m_childrenSize, not m_children.length. Slots beyond it are spare capacity.
        return (m_childrenSize);
    }


    /**
     * Sets that <b>all</b> of the children of this node and their children have been 
     * retrieved from the document.
     * @product.signature
     */
    public final void setTreeComplete()
    {
        // This is a one-way flag, and nothing in this class clears it.
        m_isTreeComplete = true;
    }


    /**
     * @return Whether <b>all</b> of the children of this node and their children have been 
     * retrieved from the document.
     * @product.signature
     */
    public final boolean isTreeComplete()
    {
        return (m_isTreeComplete);
    }


    /**
     * This method is used for printing or debugging output.
     * @return The string which represents this node.
     * @product.signature
     */
    public final String toString()
    {
        UnsyncStringBuffer desc = new UnsyncStringBuffer();

        desc.append(" NodeIndexEntry:[ id=");
        desc.append(m_nodeID);
        desc.append(" parent=");
        desc.append(m_parentID);
        desc.append(" node type=");
        desc.append(m_nodeType);
        desc.append(" attributes=");
        desc.append(m_attributeSize);
        desc.append(" children=");
        desc.append(m_childrenSize);
        desc.append(" isTreeComplete=");
        desc.append(m_isTreeComplete);
        desc.append(" ]");

        return (desc.toString());
    }


    /**
     * Resize (increase) the storage for attributes (if needed). This encapsulates operations
     * on <code>m_attributes</code>.
     * @param minCapacity The minimum required size of the <code>m_attributes</code> buffer.
     */
    void ensureAttributeCapacity(int minCapacity)
    {
        int oldCapacity = m_attributes.length;

        if (minCapacity > oldCapacity)
        {
            long[] oldData = m_attributes;
            // Growing by half plus one lets an empty array grow too: 0 to 1, 1 to 2, 2 to 4, 4 to
            // 7.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            // addAttribute asks for only one more slot, so this applies only to larger requests.
            if (newCapacity < minCapacity)
            {
                newCapacity = minCapacity;
            }
            m_attributes = new long[newCapacity];
            // Only the old capacity is copied. The new slots stay zero until written.
            System.arraycopy(oldData, 0, m_attributes, 0, oldCapacity);
        }
    }


    /**
     * Resize (increase) the storage for children (if needed). This encapsulates operations
     * on <code>m_children</code>.
     * @param minCapacity The minimum required size of the <code>m_children</code> buffer.
     */
    void ensureChildCapacity(int minCapacity)
    {
        int oldCapacity = m_children.length;

        if (minCapacity > oldCapacity)
        {
            long[] oldData = m_children;
            // This uses the same growth as for attributes: 0 to 1, 1 to 2, 2 to 4, 4 to 7.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity)
            {
                newCapacity = minCapacity;
            }
            m_children = new long[newCapacity];
            // Only the old capacity is copied. The new slots stay zero until written.
            System.arraycopy(oldData, 0, m_children, 0, oldCapacity);
        }
    }

} // NodeIndexEntry
