package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.tlapi.boa.NativeNodeData;

/**
 * Concrete class that represents the actual implementation for the NativeNodeData interface.
 * 
 * @see com.drabenix.tlapi.boa.NativeNodeData
 */

public final class NativeNodeDataImpl extends NodeDataImpl implements NativeNodeData
{
    // ------------------
    // Private variables
    // ------------------
    
    private final boolean m_isIndexed;
    /**
     * Holds the string form of the index type, compared by value in the constructor.
     */
    private final String m_indexType;
    /**
     * An empty string for every index type other than "Word".
     */
    private final String      m_wordListId;
    private int m_indexStatus;

    // ----------------------
    // Constructors
    // ----------------------
    public NativeNodeDataImpl(NodeDefinitionData data)
    {
        super(data);
        
        // The storage annotation must be a TLXNodeStorageAnnotation, or the cast throws
        // ClassCastException.
        TLXNodeStorageAnnotation nsa = (TLXNodeStorageAnnotation)data.getStorageAnnotation();
        this.m_isIndexed = nsa.getIndexed();
        this.m_indexType = nsa.getIndexType().toString();
        // only word indexes carry a word list
        if(m_indexType.equals("Word"))
            this.m_wordListId = nsa.getWordlistDocumentName();
        else
            this.m_wordListId = "";
        // Stores the numeric type code of the status, not the status object.
        this.m_indexStatus = nsa.getIndexStatus().getType();	
    }

    // -----------------------
    // Public methods
    // -----------------------

    /**
     * This method indicates whether the node is indexed or not actually instead of
     * using the indexType method with a boolean return type.
     *
     * @return true if the node is indexed, false otherwise.
     */
    public final boolean isIndexed()
    {
        return m_isIndexed;
    }

    /**
     * Returns a String representing the type of index this node is
     *          
     * @return String representing the type of index for this node definition 
     */    
    public final String getIndexType()
    {
        return m_indexType;
    }

    /**
     * This method indicates the word list id that should be used in
     *                fulltext+ indexing

     * @return the wordListId
     */
    public String getWordListId()
    {
    	return m_wordListId;
    }
    
    /**
     * Returns the status code captured at construction; it is never refreshed afterwards.
     */
    public int getIndexStatus()
    {
    	return m_indexStatus;
    }
}
