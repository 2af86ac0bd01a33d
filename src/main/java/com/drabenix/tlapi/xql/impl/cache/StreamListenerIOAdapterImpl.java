package com.drabenix.tlapi.xql.impl.cache;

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

/**
 * A <code>StreamListener</code> that stores the streamed document content through an
 * <code>IOAdapter</code> and records the tree structure of the streamed nodes in a
 * <code>NodeIndex</code>.
 *
 * @product.signature
 */
public final class StreamListenerIOAdapterImpl implements StreamListener
{
    /**
     * The node ID used to identify the root node in the tree. The subsequent children
     * nodes are the roots of the actual XML documents.
     */
    public static final long MASTER_ROOT_NODE_ID = 0;

    /**
     * Defines the factory that is used to create the temporary resources needed
     * by the various <code>IOAdapters</code>.
     */
    private static IOAdapterFactory m_ioadapterFactory;

    /**
     * This value is incremented for the life of the Java virtual machine regardless
     * of when a new instance of this class is created. The factory requires unique
     * names for IOA instances.
     */
    private static int m_counter;

    /**
     * This value represents the IO adapter responsible for storing document content.
     */
    private IOAdapter m_ioAdapter;

    /**
     * Defines the name of the <code>IOAdapter</code> to be used by this class.
     */
    private static final String IO_ADAPTER_NAME = "PagedFileIO";

    /**
     * The amount of memory (in KB) used per IO channel.
     */
    private static final int KILOBYTES_IN_MEMORY = 4;

    /**
     * Defines the page size used for all IO channels.
     */
    private static final int PAGE_SIZE = 4108;

    /**
     * Defines an identifier that points to the offset and length of the content that represents
     * this stream.
     */
    private Object m_currentContentKey;

    /**
     * The stack keeps track of nested nodes within the SAX-like stream.
     */
    private final Stack m_grandParentNodeStack;

    /**
     * Keeps track of the most recent parent node found in the stream in addition to pushing/popping
     * grandparents onto/off the stack.
     */
    private NodeIndexEntry m_parentNode;

    /**
     * The node previously created in <code>onStoreNode</code> - the parent node
     * is based on the previously created node.
     */
    private NodeIndexEntry m_previousNode;

    /**
     * This value is set to the newly encountered node's depth in <code>onStoreNode</code> and
     * is used to move up and down the hierarchy when popping parent nodes off the stack.
     */
    private int m_previousDepth;

    /**
     * This value is the depth of the stream at the first node in the stream. It is reset in
     * <code>onNext</code> and set again by the next call to <code>onStoreNode</code>.
     */
    private int m_startingDepth;

    /**
     * Keeps track of the root node. This node is the parent of all child nodes encountered
     * for the duration of this stream.
     */
    private final NodeIndexEntry m_masterRootNode;

    /**
     * The offset in the stored stream at which the most recently advanced block of data
     * begins. A node's offset is this value plus the <code>offset</code> parameter in
     * <code>onStoreNode</code>.
     */
    private long m_currentStreamAdvanceOffset;

    /**
     * The offset in the stored stream at which the next advanced block of data will begin.
     */
    private long m_nextStreamAdvanceOffset;

    /**
     * This value signals <code>onStoreNode</code> that the starting depth is not yet known.
     */
    private static final int UNDEFINED_DEPTH = -99;

    /**
     * When <code>true</code>, this flag will emit debug information about every event
     * received from current SAX-like stream.
     */
    private boolean m_debugFlag = false;

    /**
     * This value represents the index of nodes stored by this stream listener.
     */
    private final NodeIndex m_nodeIndex;


    /**
     * Creates a new instance of this class.
     * @param nodeIndex The index that receives the nodes stored by this stream listener.
     */
    public StreamListenerIOAdapterImpl(NodeIndex nodeIndex)
    {
        m_grandParentNodeStack  	= new Stack();
        m_nodeIndex					= nodeIndex;

        // The master root is created first so that each document root streamed later can be
        // attached to it. Type 1 is one of the types onStoreNode files as a child.
        m_masterRootNode	= new NodeIndexEntry(MASTER_ROOT_NODE_ID);
        m_masterRootNode.setNodeType(1);

        System.out.println("Adding master root node (" + MASTER_ROOT_NODE_ID + ") to m_nodeIndex (" + m_nodeIndex.toString() + ")" );
        // addNode replaces an existing entry. If several listeners share one NodeIndex, each new
        // listener replaces the master root registered by the previous one.
        m_nodeIndex.addNode(MASTER_ROOT_NODE_ID, m_masterRootNode);

        m_currentStreamAdvanceOffset = 0;
        m_nextStreamAdvanceOffset = 0;

        // The factory field is static, so every instance reuses the factory obtained by the first
        // one.
        if (m_ioadapterFactory == null)
        {
            synchronized (StreamListenerIOAdapterImpl.class)
            {
                try
                {
                    // Attempt to see if its been initialized by someone else.
                    m_ioadapterFactory = IOAdapterFactory.getInstance();
                }
                catch (IllegalStateException e)
                {
                    // A factory is created only when getInstance reports that none exists yet.
                    IOAdapterFactoryContextImpl context = new IOAdapterFactoryContextImpl();
                    try
                    {
                        m_ioadapterFactory = IOAdapterFactory.createInstance(context);
                    }
                    catch (IllegalStateException e2)
                    {
                        throw new RuntimeException("Creation error: " + e2.toString(), e2);
                    }
                    catch (IOAdapterException e2)
                    {
                        throw new RuntimeException("Creation error: " + e2.toString(), e2);
                    }
                }
            }
        }

        try
        {
            // The initialization argument to the IOAdapter.
            IOAdapterContext ioAdapterContext;

            // This is 4 KB of memory per channel, with pages of PAGE_SIZE bytes.
            ioAdapterContext = new PagedFileIOAdapterImpl.PagedFileContext(KILOBYTES_IN_MEMORY, PAGE_SIZE);

            // Create the IO Adapter from the factory. The adapter name must be unique,
            // so a counter value is appended to it.
            String adapterName;
            synchronized (StreamListenerIOAdapterImpl.class)
            {
                adapterName = IO_ADAPTER_NAME + (m_counter++);
            }
            m_ioAdapter = m_ioadapterFactory.createIOAdapter(
                            adapterName, PagedFileIOAdapterImpl.class.getName(), ioAdapterContext);
        }
        catch (IOCreateException e)
        {
            // The constructor declares no checked exceptions, so each adapter failure is wrapped
            // unchecked with its cause kept.
            throw new RuntimeException("Creation error: " + e.toString(), e);
        }
        catch (IODuplicateKeyException e)
        {
            throw new RuntimeException("Creation error: " + e.toString(), e);
        }
        catch (IOClosedException e)
        {
            throw new RuntimeException("Creation error: " + e.toString(), e);
        }
        catch (IOAdapterException e)
        {
            throw new RuntimeException("Creation error: " + e.toString(), e);
        }
    }


    /**
     * From the interface <code>StreamListener</code>. A new sibling node is starting
     * and the tracked state is reset.
     * @see StreamListener#onNext
     * @product.signature
     */
    public void onNext()
    {
        if (m_debugFlag)
        {
            System.out.println("onNext - called.");
        }

        // Mark the previously stored node as complete.
        if (m_previousNode != null)
        {
            // The last node of the previous document has no successor to close it, so it is closed
            // here.
            m_previousNode.setTreeComplete();
            if (m_debugFlag)
            {
                System.out.println("onNext - setting the previous to have a complete tree " + m_previousNode);
            }
        }

        // The ancestors of the previous document are unwound down to the depth at which that
        // document started.
        popOffParentNodes(m_startingDepth);

        // Now reset the parent node to be the master root.
        m_parentNode = null;
        // A null parent with the master root as the previous node makes the next onStoreNode take
        // the deeper branch. It pushes nothing and adopts the master root as the parent.
        m_previousNode = m_masterRootNode;
        m_startingDepth = UNDEFINED_DEPTH;
        m_previousDepth = UNDEFINED_DEPTH;
    }


    /**
     * From the interface <code>StreamListener</code>. This callback method is called
     * when the parser begins the process of reading the document.
     * @see StreamListener#onStreamBegin
     * @product.signature
     */
    public final void onStreamBegin()
    {
        if (m_debugFlag)
        {
            System.out.println("onStreamBegin - called.");
        }
    }


	/**
	 * From the interface <code>StreamListener</code>. This method will be called
     * whenever a block of data has been read. This class stores the block through
     * its <code>IOAdapter</code>.
     * @see StreamListener#onStreamAdvanced
     * @product.signature
	 */
    public final void onStreamAdvanced(byte[] stream, int offset, int length)
    {
        // The block start must be captured before m_nextStreamAdvanceOffset grows, because
        // onStoreNode offsets are relative to the current block. For example, blocks of 100 and 50
        // bytes start at 0 and 100.
        m_currentStreamAdvanceOffset = m_nextStreamAdvanceOffset;
        try
        {
            // The first block creates the stored content and its key. Later blocks are appended
            // under the key returned by the previous call, so the key is replaced every time.
            if (m_currentContentKey == null)
            {
                m_currentContentKey = m_ioAdapter.write(stream, offset, length);
            }
            else
            {
                m_currentContentKey = m_ioAdapter.append(m_currentContentKey, stream, offset, length);
            }

            if (m_debugFlag)
            {
                System.out.println("onStreamAdvanced - called: offset=" + offset + " length=" + length + "streamOffset=" + m_nextStreamAdvanceOffset);
            }

            // This is reached only after a successful write. A failed write throws and leaves the
            // next block start unchanged.
            m_nextStreamAdvanceOffset += length;
        }
        catch (IOAdapterException e)
        {
            throw new RuntimeException("Unable to write to IO stream - " + e.toString(), e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to write to IO stream - " + e.toString(), e);
        }
    }


    /**
     * From the interface <code>StreamListener</code>. This callback method is called
     * when the parser encounters a node on the edge of the stream. The value of
     * <code>offset</code> and <code>length</code> are relative to the stream being 
     * processed.
     * @param instanceId The instance of the node being streamed.
     * @param offset The offset to the start of the node.
     * @param length The length the node with the given ID.
     * @see StreamListener#onNodeOnStreamEdge
     * @product.signature
     */
    public final void onNodeOnStreamEdge(long instanceId, int offset, int length)
    {
        if (m_debugFlag)
        {
            System.out.println("onNodeOnStreamEdge - called: instanceId=" + instanceId + " offset=" + offset + " length=" + length);
        }

        // Nothing is stored for edge nodes. Only the length is checked, and only when assertions
        // are enabled.
        assert length > 0 : "The parameter 'length' should be greater than zero (0).";
    }


    /**
     * From the interface <code>StreamListener</code>. This callback method is called
     * as XML document data is parsed and events are sent. Each event will provide enough 
     * information to completely build and therefore track the data in the document.
     * @param instanceId The unique id of some node.
     * @param nodeType The type of node this call represents.
     * @param depth The depth within the document that this node lives.
	 * @param offset The offset to the start of the node.
	 * @param length The length the node with the given ID.
     * @see StreamListener#onStoreNode
     * @product.signature
     */
    public final void onStoreNode(long instanceId, int nodeType, int depth, int offset, int length)
    {
        if (m_debugFlag)
        {
            System.out.println("onStoreNode - called: instanceId=" + instanceId + " nodeType=" + nodeType + " depth=" + depth + " offset=" + offset + " length=" + length);
        }

        // The first node after onNext fixes the starting depth. onNext and onStreamEnd later
        // unwind the stack down to this depth.
        if (m_startingDepth == UNDEFINED_DEPTH)
        {
            // Making the previous depth one lower forces the deeper branch below, so the master
            // root that onNext set as previous becomes the parent.
            m_startingDepth = depth;

            // The first node in the stream is treated as one level deeper than the previous node.
            m_previousDepth = depth - 1;
        }

        // Determine if the parent needs to change - if depth is greater, then the previous
        // node has children next and if the depth is less, then the parent needs to be
        // adjusted.
        if (depth > m_previousDepth)
        {
            // Moving  deeper to some children.
            if (m_debugFlag)
            {
                System.out.println("onStoreNode - moving deeper from " + m_previousDepth + " to " + depth);
            }

            if (m_parentNode != null)
            {
                if (m_debugFlag)
                {
                    System.out.println("onStoreNode - pushing parent onto stack " + m_parentNode);
                }
                // The current parent is pushed before it is replaced, so the stack holds every
                // ancestor above the current parent.
                m_grandParentNodeStack.push(m_parentNode);
            }
            // One level deeper, the node stored last becomes the parent of this one.
            m_parentNode = m_previousNode;
        }
        else if (depth < m_previousDepth)
        {
            // Moving up from some children
            if (m_debugFlag)
            {
                System.out.println("onStoreNode - moving up from " + m_previousDepth + " to " + depth);
            }

            // Moving up means the previous node's subtree has ended.
            m_previousNode.setTreeComplete();
            if (m_debugFlag)
            {
                System.out.println("onStoreNode - setting the previous to have a complete tree " + m_previousNode);
            }

            // One ancestor is popped per level climbed, which restores the parent that matches the
            // new depth.
            popOffParentNodes(depth);
        }
        else
        {
            // The same depth - don't have to update parent.
            m_previousNode.setTreeComplete();
            if (m_debugFlag)
            {
                System.out.println("onStoreNode - no depth change - setting the previous to have a complete tree " + m_previousNode);
            }
        }

        NodeIndexEntry currentNode = new NodeIndexEntry(instanceId);
        // A node stored while there is no current parent is indexed but linked to nothing, and its
        // parent ID stays 0.
        if (m_parentNode != null)
        {
            // The listed types are linked through addChild, and types 2 and 13 through
            // addAttribute. Any other type throws before the node is indexed.
            switch (nodeType)
            {
                // Node types stored as children of the parent.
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
                {
                    if (m_debugFlag)
                    {
                        System.out.println("onStoreNode - instanceId=" + instanceId + " is a child of " + m_parentNode.getNodeID());
                    }
                    m_parentNode.addChild(instanceId);
                    currentNode.setParentID(m_parentNode.getNodeID());
                    break;
                }
                // Node types stored as attributes of the parent.
                case 2:
                case 13:
                {
                    if (m_debugFlag)
                    {
                        System.out.println("onStoreNode - instanceId=" + instanceId + " is an attribute of " + m_parentNode.getNodeID());
                    }
                    m_parentNode.addAttribute(instanceId);
                    currentNode.setParentID(m_parentNode.getNodeID());
                    break;
                }
                default:
                {
                    throw new IllegalStateException ("The 'nodeType' of " + nodeType +
                                                     " is not supported.");
                }
            }
        }

        currentNode.setNodeType(nodeType);

        // This turns the block-relative offset into a position in the stored content: block start
        // 1000 plus offset 12 gives 1012.
        long contentOffset = m_currentStreamAdvanceOffset + offset;
        currentNode.setContentData(contentOffset, length);

        // A repeated instanceId replaces the earlier entry in the index, and the parent lists that
        // ID again.
        m_nodeIndex.addNode(instanceId, currentNode);

        // These are recorded last, so the next call compares its depth with this node's.
        m_previousNode = currentNode;
        m_previousDepth = depth;
    }


    /**
     * From the interface <code>StreamListener</code>. This callback method is called
     * when the parser completes the reading of a complete document's worth of data.
     * @see StreamListener#onStreamEnd
     * @product.signature
     */
    public void onStreamEnd()
    {
        if (m_debugFlag)
        {
            System.out.println("onStreamEnd - called.");
        }
        if (m_previousNode != null)
        {
            // The final node has no successor to close it.
            m_previousNode.setTreeComplete();
        }
        if (m_debugFlag)
        {
            System.out.println("onStreamEnd - setting the previous to have a complete tree " + m_previousNode);
        }
        // This unwinds to the depth at which the last document started.
        popOffParentNodes(m_startingDepth);

        if (m_parentNode != null)
        {
            // After unwinding, no further children can arrive for whichever parent remains.
            m_parentNode.setTreeComplete();
            if (m_debugFlag)
            {
                System.out.println("onStreamEnd - setting the current parent to have a complete tree " + m_parentNode);
            }
        }

        // This holds only if every deeper step was matched by unwinding. It is checked only when
        // assertions are enabled.
        assert m_grandParentNodeStack.isEmpty() :
               "The stack that holds grand-parents is not empty as expected.";
    }


    /**
     * Reads stored content from <code>m_ioAdapter</code> into the start of the given buffer.
     * @throws IOException if a file exception occurs with temporary resources.
     * @throws IOAdapterException if any IO adapter specific exception occurs.
     * @product.signature
     */
    public int readStoredBytes(byte[] stream, long offset, int length) throws IOException, IOAdapterException
    {
        // The offset is a position in the whole stored content, as computed in onStoreNode. A
        // node's getOffset and getLength can be passed as they are.
        return m_ioAdapter.read(m_currentContentKey, offset, stream, 0, length);
    }


    /**
     * This method pops grandparent nodes, while the current depth is lesser than the depth of the
     * previous node. That means, while you are moving up the tree, remove the parent nodes.
     *
     * @param depth The depth that the next parent node should be popped to.
     */
    private final void popOffParentNodes(int depth)
    {
        if (m_debugFlag)
        {
            System.out.println("popOffParentNodes - called");
        }

        // The master root is not marked complete here, because later documents can still be
        // attached to it.
        if (m_parentNode != null && m_parentNode != m_masterRootNode)
        {
            m_parentNode.setTreeComplete();
            if (m_debugFlag)
            {
                System.out.println("popOffParentNodes - setting the current parent to have a complete tree " + m_parentNode);
            }
        }

        if (!m_grandParentNodeStack.isEmpty())
        {
            NodeIndexEntry parentNode = null;
            NodeIndexEntry previousParentNode = null;

            int adjustedDepth = depth;
            // One ancestor is popped per level from the previous depth down to the target. For
            // example, previous depth 5 and target 2 pops up to three entries, or fewer if the
            // stack runs out.
            for (int i = m_previousDepth; m_grandParentNodeStack.getSize() > 0 && i > adjustedDepth; i--)
            {
                try
                {
                    parentNode = (NodeIndexEntry) m_grandParentNodeStack.pop();
                }
                catch (EmptyStackException e)
                {
                    // Cant pop it - its empty - no more so break.
                    break;
                }

                // Every popped ancestor except the last is closed. The last becomes the parent
                // again and can still receive children.
                if (previousParentNode != null)
                {
                    previousParentNode.setTreeComplete();
                    if (m_debugFlag)
                    {
                        System.out.println("popOffParentNodes - setting the previous parent to have a complete tree " + previousParentNode);
                    }
                }
                previousParentNode = parentNode;

                if (m_debugFlag)
                {
                    System.out.println("popOffParentNodes - called: isEmpty?=" + m_grandParentNodeStack.isEmpty() + " previousDepth=" + m_previousDepth + " depth=" + depth + " currentDepth=" + i + " popping parent off of stack " + parentNode);
                }
            }

            // If nothing was popped, the current parent stays.
            if (parentNode != null)
            {
                m_parentNode	= parentNode;
            }
        }
    }

} // StreamListenerIOAdapterImpl
