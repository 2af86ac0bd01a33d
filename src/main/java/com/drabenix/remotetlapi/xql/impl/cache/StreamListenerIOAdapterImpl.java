/*
 * Receives parse events for a byte stream, builds a node tree in a shared NodeIndex and saves the
 * raw bytes through a paged-file IOAdapter. onStreamAdvanced appends each chunk under one content
 * key and tracks where that chunk starts in the whole stream. onStoreNode gets a depth and an
 * in-chunk offset, attaches a new entry to the current parent as attribute or child, and moves the
 * parent pointer down by pushing onto a stack or up by popping it. Entries that are left behind
 * are marked tree-complete. onNext must run before the first onStoreNode, because it seeds the
 * previous node with master root 0 and clears the depths.
 */
package com.drabenix.remotetlapi.xql.impl.cache;

import com.drabenix.pcs.io.IOAdapter;
import com.drabenix.pcs.io.IOAdapterContext;
import com.drabenix.pcs.io.IOAdapterException;
import com.drabenix.pcs.io.IOAdapterFactory;
import com.drabenix.pcs.io.IOClosedException;
import com.drabenix.pcs.io.IOCreateException;
import com.drabenix.pcs.io.IODuplicateKeyException;
import com.drabenix.pcs.io.impl.PagedFileIOAdapterImpl;
import com.drabenix.tlapi.handler.StreamListener;
import com.drabenix.util.Stack;

import java.io.IOException;
import java.util.EmptyStackException;

public final class StreamListenerIOAdapterImpl implements StreamListener
{
    public static final long MASTER_ROOT_NODE_ID=0;

    /**
     * Shared by all instances and created lazily in the constructor.
     */
    private static IOAdapterFactory m_ioadapterFactory;
    private static int m_counter=0;

    private IOAdapter m_ioAdapter;

    private static final String IO_ADAPTER_NAME="PagedFileIO";
    private static final int KILOBYTES_IN_MEMORY=4;
    private static final int PAGE_SIZE=4108;

    /**
     * Null until the first chunk is written; afterwards it is the key that every append and
     * readStoredBytes use.
     */
    private Object m_currentContentKey;
    /**
     * Holds the ancestors above m_parentNode, nearest on top.
     */
    private final Stack m_grandParentNodeStack;
    private NodeIndexEntry m_parentNode;
    private NodeIndexEntry m_previousNode;
    private int m_previousDepth;
    private int m_startingDepth;
    private final NodeIndexEntry m_masterRootNode;
    /**
     * Absolute start of the chunk most recently passed to onStreamAdvanced.
     */
    private long m_currentStreamAdvanceOffset;
    /**
     * Running total of all chunk lengths, which becomes the start of the next chunk.
     */
    private long m_nextStreamAdvanceOffset;
    /**
     * Marks the depths as not yet fixed since the last onNext.
     */
    private static final int UNDEFINED_DEPTH=-99;
    private boolean m_debugFlag=false;
    private final NodeIndex m_nodeIndex;

    public StreamListenerIOAdapterImpl(NodeIndex nodeIndex)
    {
        // Uses the existing factory if getInstance supplies one; an IllegalStateException there
        // leads to creating one with the no-op context.
        if (m_ioadapterFactory==null)
        {
            synchronized(StreamListenerIOAdapterImpl.class)
            {
                try
                {
                    m_ioadapterFactory=IOAdapterFactory.getInstance();
                }
                catch (IllegalStateException e)
                {
                    IOAdapterFactoryContextImpl context=new IOAdapterFactoryContextImpl();

                    try
                    {
                        m_ioadapterFactory=IOAdapterFactory.createInstance(context);
                    }
                    catch (IllegalStateException ex)
                    {
                        throw(new RuntimeException("Creation error: "+ex.toString(),ex));
                    }
                    catch (IOAdapterException ex)
                    {
                        throw(new RuntimeException("Creation error: "+ex.toString(),ex));
                    }
                }
            }
        }

        try
        {
            IOAdapterContext ioAdapterContext=new PagedFileIOAdapterImpl.PagedFileContext(KILOBYTES_IN_MEMORY,PAGE_SIZE);

            String ioAdapterName;

            synchronized(StreamListenerIOAdapterImpl.class)
            {
                // The counter is read and incremented under the class lock, so each instance gets
                // its own name, e.g. PagedFileIO0 then PagedFileIO1.
                ioAdapterName=IO_ADAPTER_NAME+m_counter++;
            }

            m_ioAdapter=m_ioadapterFactory.createIOAdapter(ioAdapterName,PagedFileIOAdapterImpl.class.getName(),ioAdapterContext);
        }
        catch (IOCreateException e)
        {
            throw(new RuntimeException("Creation error: "+e.toString(),e));
        }
        catch (IODuplicateKeyException e)
        {
            throw(new RuntimeException("Creation error: "+e.toString(),e));
        }
        catch (IOClosedException e)
        {
            throw(new RuntimeException("Creation error: "+e.toString(),e));
        }
        catch (IOAdapterException e)
        {
            throw(new RuntimeException("Creation error: "+e.toString(),e));
        }

        m_grandParentNodeStack=new Stack();

        m_nodeIndex=nodeIndex;

        // The master root (id 0, type 1) is registered so that the first node of each item has a
        // parent after onNext.
        m_masterRootNode=new NodeIndexEntry(MASTER_ROOT_NODE_ID);

        m_masterRootNode.setNodeType(1);

        m_nodeIndex.addNode(MASTER_ROOT_NODE_ID,m_masterRootNode);

        m_currentStreamAdvanceOffset=0;
        m_nextStreamAdvanceOffset=0;
    }

    public void onNext()
    {
        if (m_debugFlag)
        {
            System.out.println("onNext - called.");
        }

        // Closes the last node stored for the finished item.
        if (m_previousNode!=null)
        {
            m_previousNode.setTreeComplete();

            if (m_debugFlag)
            {
                System.out.println("onNext - setting the previous to have a complete tree "+m_previousNode);
            }
        }

        // Unwinds the stack back to the depth of the item's first node.
        popOffParentNodes(m_startingDepth);

        m_parentNode=null;
        // With both depths undefined, the next onStoreNode sees itself one level below the master
        // root and makes it the parent.
        m_previousNode=m_masterRootNode;
        m_startingDepth=UNDEFINED_DEPTH;
        m_previousDepth=UNDEFINED_DEPTH;
    }

    public final void onStreamBegin()
    {
        if (m_debugFlag)
        {
            System.out.println("onStreamBegin - called.");
        }
    }

    public final void onStreamAdvanced(byte[] stream,int offset,int length)
    {
        // Example: after chunks of 100 and 50 bytes, the second chunk starts at 100, so a node at
        // offset 10 in it gets content offset 110.
        m_currentStreamAdvanceOffset=m_nextStreamAdvanceOffset;

        try
        {
            if (m_currentContentKey==null)
            {
                m_currentContentKey=m_ioAdapter.write(stream,offset,length);
            }
            else
            {
                m_currentContentKey=m_ioAdapter.append(m_currentContentKey,stream,offset,length);
            }

            if (m_debugFlag)
            {
                System.out.println("onStreamAdvanced - called: offset="+offset+" length="+length+"streamOffset="+m_nextStreamAdvanceOffset);
            }

            // The running total only advances after the write or append succeeds.
            m_nextStreamAdvanceOffset=m_nextStreamAdvanceOffset+length;
        }
        catch (IOAdapterException e)
        {
            throw(new RuntimeException("Unable to write to IO stream - "+e.toString(),e));
        }
        catch (IOException e)
        {
            throw(new RuntimeException("Unable to write to IO stream - "+e.toString(),e));
        }
    }

    public final void onNodeOnStreamEdge(long instanceId,int offset,int length)
    {
        if (m_debugFlag)
        {
            System.out.println("onNodeOnStreamEdge - called: instanceId="+instanceId+" offset="+offset+" length="+length);
        }

        // Only checks the length; nothing about the node is recorded here.
        assert length>0:"The parameter 'length' should be greater than zero (0).";
    }

    public final void onStoreNode(long instanceId,int nodeType,int depth,int offset,int length)
    {
        if (m_debugFlag)
        {
            System.out.println("onStoreNode - called: instanceId="+instanceId+" nodeType="+nodeType+" depth="+depth+" offset="+offset+" length="+length);
        }

        // The first node after onNext fixes the starting depth and pretends the previous depth was
        // one shallower, so it takes the deeper branch.
        if (m_startingDepth==UNDEFINED_DEPTH)
        {
            m_startingDepth=depth;
            m_previousDepth=depth-1;
        }

        // Each call moves at most one level down: the previous node becomes the parent and the old
        // parent is pushed, whatever the size of the depth jump.
        if (depth>m_previousDepth)
        {
            if (m_debugFlag)
            {
                System.out.println("onStoreNode - moving deeper from "+m_previousDepth+" to "+depth);
            }

            if (m_parentNode!=null)
            {
                if (m_debugFlag)
                {
                    System.out.println("onStoreNode - pushing parent onto stack "+m_parentNode);
                }

                m_grandParentNodeStack.push(m_parentNode);
            }

            m_parentNode=m_previousNode;
        }
        else
        {
            // Trace for depths 1, 2, 2, 1: A joins the root, B goes under A with the root pushed,
            // C is B's sibling, and D pops the root back so it becomes A's sibling.
            if (depth<m_previousDepth)
            {
                if (m_debugFlag)
                {
                    System.out.println("onStoreNode - moving up from "+m_previousDepth+" to "+depth);
                }

                m_previousNode.setTreeComplete();

                if (m_debugFlag)

                {
                    System.out.println("onStoreNode - setting the previous to have a complete tree "+m_previousNode);
                }

                popOffParentNodes(depth);
            }
            else
            {
                // Same depth means a sibling: the previous node is finished and the parent stays.
                m_previousNode.setTreeComplete();

                if (m_debugFlag)

                {
                    System.out.println("onStoreNode - no depth change - setting the previous to have a complete tree "+m_previousNode);
                }
            }
        }

        NodeIndexEntry currentNode=new NodeIndexEntry(instanceId);

        // Without a parent nothing is linked and the entry keeps the default parent id 0.
        if (m_parentNode!=null)
        {
            // Types 2 and 13 go to the parent's attribute list, the listed types go to its child
            // list, and any other type throws before the node enters the index.
            switch (nodeType)
            {
                // node types kept in the parent's attribute list
                case 2:
                case 13:
                    if (m_debugFlag)
                    {
                        System.out.println("onStoreNode - instanceId="+instanceId+" is an attribute of "+m_parentNode.getNodeID());
                    }

                    m_parentNode.addAttribute(instanceId);

                    currentNode.setParentID(m_parentNode.getNodeID());

                    break;

                // node types kept in the parent's child list
                case 0:
                case 1:
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 16:
                case 18:
                case 19:
                    if (m_debugFlag)
                    {
                        System.out.println("onStoreNode - instanceId="+instanceId+" is a child of "+m_parentNode.getNodeID());
                    }

                    m_parentNode.addChild(instanceId);

                    currentNode.setParentID(m_parentNode.getNodeID());

                    break;

                default:
                    throw(new IllegalStateException("The 'nodeType' of "+nodeType+" is not supported."));
            }
        }

        currentNode.setNodeType(nodeType);

        // Converts the in-chunk offset into an absolute position in the stored stream.
        long contentOffset=m_currentStreamAdvanceOffset+offset;

        currentNode.setContentData(contentOffset,length);

        // A repeated instanceId replaces the earlier entry in the index.
        m_nodeIndex.addNode(instanceId,currentNode);

        m_previousNode=currentNode;

        m_previousDepth=depth;
    }

    public void onStreamEnd()
    {
        if (m_debugFlag)
        {
            System.out.println("onStreamEnd - called.");
        }

        if (m_previousNode!=null)
        {
            m_previousNode.setTreeComplete();
        }

        if (m_debugFlag)
        {
            System.out.println("onStreamEnd - setting the previous to have a complete tree "+m_previousNode);
        }

        // Closes and pops every ancestor back to the starting depth of the last item.
        popOffParentNodes(m_startingDepth);

        // Unlike popOffParentNodes, this also marks the master root when it is the remaining
        // parent.
        if (m_parentNode!=null)
        {
            m_parentNode.setTreeComplete();

            if (m_debugFlag)
            {
                System.out.println("onStreamEnd - setting the current parent to have a complete tree "+m_parentNode);
            }
        }

        assert m_grandParentNodeStack.isEmpty():"The stack that holds grand-parents is not empty as expected.";
    }

    public int readStoredBytes(byte[] stream,long offset,int length) throws IOException,IOAdapterException
    {
        // Reads length bytes starting at an absolute stream offset into stream from index 0,
        // returning the count the adapter reports.
        return(m_ioAdapter.read(m_currentContentKey,offset,stream,0,length));
    }

    private final void popOffParentNodes(int depth)
    {
        if (m_debugFlag)
        {
            System.out.println("popOffParentNodes - called");
        }

        // The master root is skipped here so that it stays open across items.
        if ((m_parentNode!=null)&&(m_parentNode!=m_masterRootNode))
        {
            m_parentNode.setTreeComplete();

            if (m_debugFlag)
            {
                System.out.println("popOffParentNodes - setting the current parent to have a complete tree "+m_parentNode);
            }
        }

        if (!m_grandParentNodeStack.isEmpty())
        {
            NodeIndexEntry parentNode=null;
            NodeIndexEntry previousParentNode=null;
            int adjustedDepth=depth;

            // Pops one ancestor per level from m_previousDepth down to depth+1, stopping early if
            // the stack empties; e.g. from 4 to 2 it pops X, then Y, marks X complete, and leaves
            // Y as the parent.
            for (int i=m_previousDepth;(m_grandParentNodeStack.getSize()>0)&&(i>adjustedDepth);i--)
            {
                try
                {
                    parentNode=(NodeIndexEntry)m_grandParentNodeStack.pop();
                }
                catch (EmptyStackException e)
                {
                    break;
                }

                if (previousParentNode!=null)
                {
                    previousParentNode.setTreeComplete();

                    if (m_debugFlag)
                    {
                        System.out.println("popOffParentNodes - setting the previous parent to have a complete tree "+previousParentNode);
                    }
                }

                previousParentNode=parentNode;

                if (m_debugFlag)
                {
                    System.out.println("popOffParentNodes - called: isEmpty?="+m_grandParentNodeStack.isEmpty()+" previousDepth="+m_previousDepth+" depth="+depth+" currentDepth="+i+" popping parent off of stack "+parentNode);
                }
            }

            // If nothing was popped, the current parent is kept.
            if (parentNode!=null)
            {
                m_parentNode=parentNode;
            }
        }
    }
}
