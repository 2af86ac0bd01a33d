package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.tlapi.boa.NodeData;
import com.drabenix.util.TypedArrayList;

/**
 * Concrete class that represents the actual implementation for the NodeData interface.
 * 
 * @see com.drabenix.tlapi.boa.NodeData
 */

public class NodeDataImpl extends AbstractImpl implements NodeData
{
    // ------------------
    // Private variables
    // ------------------
    private NodeDefinitionData m_dataDescriptor;
    /**
     * Null until the package-private setParentNode is called.
     */
    private NodeData           m_parentNode;
    /**
     * Stays null until the first addChildNode, so a leaf node reports null rather than an empty
     * list.
     */
    private TypedArrayList        m_nodeChildren;
    private int                m_nodeNumber;
    private String             m_namespaceURI;
    private String             m_nodeType;
    private String             m_localName;
    private String             m_schemaType;
    private String		       m_schemaTypeNamespaceURI;

    // ----------------------
    // Constructors
    // ----------------------
    NodeDataImpl(NodeDefinitionData data)
    {
        // The id is the node number as a decimal string, e.g. 12 gives "12". The node has no data
        // manager.
        super(new Integer(data.getNumber()).toString(), null);
        // setDataObject is final, so a subclass cannot change what runs here before its own
        // constructor body.
        setDataObject(data);
    }

    // -----------------------
    // Public methods
    // -----------------------
    public final void setDataObject(Object obj)
    {
        // Anything other than a NodeDefinitionData throws ClassCastException.
        m_dataDescriptor = (NodeDefinitionData) obj;
        m_nodeNumber = m_dataDescriptor.getNumber();
        m_namespaceURI = m_dataDescriptor.getNamespaceUri();
        m_nodeType = m_dataDescriptor.getNodeType().toString();
        m_localName = m_dataDescriptor.getLocalName();
        // split "namespace:type" into its namespace and local type
        String temp = m_dataDescriptor.getSchemaType();
		// Splits at the last colon: "xs:string" gives "xs" and "string", "a:b:c" gives "a:b" and
		// "c", and "string" gives "" and "string". A null schema type throws NullPointerException.
		int index = temp.lastIndexOf(":");
		m_schemaTypeNamespaceURI = index < 0 ? "" : temp.substring(0,index);
		m_schemaType = temp.substring(index+1);
    }

    /**
     * Gets the children for this node.
     *
     * @return An instance of TypedArrayList containing all 
     *          the children as instances of the NodeData 
     *          class for this node.
     */
    public final TypedArrayList getNodeChildren()
    {
        // Null when no child has been added.
        return m_nodeChildren;
    }

    /**
     * Get the node number of this node
     *
     * @return An integer representing the unique identifier for 
     *          this node.
     */
    public final int getNumber()
    {
        return m_nodeNumber;
    }

    /**
     * Get the namespace associated with this node
     *
     * @return A String representing the namespace for this node 
     *          (if any).
     */
    public final String getNamespaceURI()
    {
        return m_namespaceURI;
    }

    /**
     * Get the node type of this node
     *
     * @return A String representing node type for this node.
     */
    public final String getNodeType()
    {
        return m_nodeType;
    }

    /**
     * Get the local name of this node
     *
     * @return A String representing the local name for this node.
     */
    public final String getLocalName()
    {
        return m_localName;
    }

    /**
     * Get the parent of this node.
     *
     * @return An instance of NodeData representing the parent 
     *          for this node, null if it does not exist.
     */
    public final NodeData getParentNode()
    {
        return m_parentNode;
    }

    /**
     * Get the schema type for this document step
     *
     * @return a String representing the schema type for this 
     *          document step.  The method returns an empty 
     *          string if there is no schema type defined.
     */
    public final String getSchemaType()
    {
        return m_schemaType;
    }

    // ------------------
    // Private methods
    // ------------------
    final void setParentNode(NodeData parent)
    {
        m_parentNode = parent;
    }

    /**
     * Creates the child list lazily on the first call; each call appends, and duplicates are kept.
     */
    final void addChildNode(NodeData childNode)
    {
        if (m_nodeChildren == null)
        {
            m_nodeChildren = new TypedArrayList(NodeData.class);
        }
        m_nodeChildren.add(childNode);
    }

	public final String getSchemaTypeNamespaceURI() {
		return this.m_schemaTypeNamespaceURI;
	}
}
