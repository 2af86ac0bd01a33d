/*
 * Holds one node of the parsed tree: its id, numeric type, parent id, the absolute offset and
 * length of its bytes in the stored stream, and separate growable id lists for attributes and
 * children. Each list keeps a backing array plus a size; adding ensures capacity, writes at the
 * size index, then increments it, much like ArrayList. Range getters copy an inclusive slice into
 * a new array. The tree-complete flag only goes from false to true.
 */
package com.drabenix.remotetlapi.xql.impl.cache;

import com.drabenix.util.UnsyncStringBuffer;

public class NodeIndexEntry
{
    private final long m_nodeID;
    private int m_nodeType;
    private long m_parentID;
    /**
     * The backing array may be longer than m_attributeSize; slots past the size hold zero.
     */
    private long[] m_attributes;
    private int m_attributeSize;
    private long[] m_children;
    private int m_childrenSize;
    private boolean m_isTreeComplete=false;
    private long m_offset;
    private int m_length;

    public NodeIndexEntry(long nodeID)
    {
        m_nodeID=nodeID;
        m_attributes=new long[0];
        m_children=new long[0];
        // Parent id starts at 0, which equals StreamListenerIOAdapterImpl.MASTER_ROOT_NODE_ID, so
        // an entry never given a parent reads as a child of the master root.
        m_parentID=0;
        m_attributeSize=0;
        m_childrenSize=0;
    }

    public final long getNodeID()
    {
        return(m_nodeID);
    }

    public final int getNodeType()
    {
        return(m_nodeType);
    }

    public final void setNodeType(int nodeType)
    {
        m_nodeType=nodeType;
    }

    public final void setParentID(long nodeID)
    {
        m_parentID=nodeID;
    }

    public final long getParentID()
    {
        return(m_parentID);
    }

    /**
     * The offset is absolute within all bytes appended for the stream, as computed by the listener
     * from the chunk start plus the in-chunk offset.
     */
    public final void setContentData(long offset,int length)
    {
        m_offset=offset;
        m_length=length;
    }

    public final long getOffset()
    {
        return(m_offset);
    }

    public final int getLength()
    {
        return(m_length);
    }

    public final void addAttribute(long nodeID)
    {
        ensureAttributeCapacity(m_attributeSize+1);

        m_attributes[m_attributeSize]=nodeID;

        m_attributeSize++;
    }

    /**
     * endIndex is inclusive: start 2 and end 4 copy three ids; with assertions off, a range past
     * the array length makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public final long[] getAttributes(int startIndex,int endIndex)
    {
        assert endIndex<m_attributes.length:"Attempting to access ending index that doesnt exist ["+endIndex+"]";
        assert startIndex<=endIndex:"The parameter 'startIndex' should be less than or equal to the parameter 'endIndex'";

        int length=endIndex-startIndex+1;
        long[] attributes=new long[length];

        System.arraycopy(m_attributes,startIndex,attributes,0,length);

        return(attributes);
    }

    public final int getAttributeCount()
    {
        return(m_attributeSize);
    }

    public final void addChild(long nodeID)
    {
        ensureChildCapacity(m_childrenSize+1);

        m_children[m_childrenSize]=nodeID;

        m_childrenSize++;
    }

    /**
     * Same inclusive slicing as getAttributes, over the child id array.
     */
    public final long[] getChildren(int startIndex,int endIndex)
    {
        assert endIndex<m_children.length:"Attempting to access ending index that doesnt exist ["+endIndex+"]";
        assert startIndex<=endIndex:"The parameter 'startIndex' should be less than or equal to the parameter 'endIndex'";

        int length=endIndex-startIndex+1;
        long[] children=new long[length];

        System.arraycopy(m_children,startIndex,children,0,length);

        return(children);
    }

    public final int getChildCount()
    {
        return(m_childrenSize);
    }

    public final void setTreeComplete()
    {
        m_isTreeComplete=true;
    }

    public final boolean isTreeComplete()
    {
        return(m_isTreeComplete);
    }

    /**
     * Reports counts rather than the ids themselves, and leaves out the content offset and length.
     */
    public final String toString()
    {
        UnsyncStringBuffer desc=new UnsyncStringBuffer();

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

        return(desc.toString());
    }

    void ensureAttributeCapacity(int minCapacity)
    {
        int oldCapacity=m_attributes.length;

        if (minCapacity>oldCapacity)
        {
            long oldData[]=m_attributes;

            // Grows by half plus one: capacities go 0, 1, 2, 4, 7, 11 as single adds arrive.
            int newCapacity=(oldCapacity*3)/2+1;

            // Single-step adds always fit the growth step; only a direct caller asking for more
            // than old*3/2+1 reaches this branch.
            if (newCapacity<minCapacity)
            {
                newCapacity=minCapacity;
            }

            m_attributes=new long[newCapacity];

            // Copies the whole old array, including unused zero slots beyond the size.
            System.arraycopy(oldData,0,m_attributes,0,oldCapacity);
        }
    }

    /**
     * Same growth rule as ensureAttributeCapacity, for the child array.
     */
    void ensureChildCapacity(int minCapacity)
    {
        int oldCapacity=m_children.length;

        if (minCapacity>oldCapacity)
        {
            long oldData[]=m_children;

            int newCapacity=(oldCapacity*3)/2+1;

            if (newCapacity<minCapacity)
            {
                newCapacity=minCapacity;
            }

            m_children=new long[newCapacity];

            System.arraycopy(oldData,0,m_children,0,oldCapacity);
        }
    }
}
