package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.error.TLException;
import com.drabenix.error.xql.InvalidOperationException;
import com.drabenix.error.xql.UnexpectedErrorException;
import com.drabenix.pcs.io.IOAdapterException;
import com.drabenix.remoteconnector.jca.cci.ResultSet;
import com.drabenix.remotetlapi.xql.XQLException;
import com.drabenix.remotetlapi.xql.XQLInvalidOperationException;
import com.drabenix.remotetlapi.xql.impl.cache.NodeIndex;
import com.drabenix.remotetlapi.xql.impl.cache.NodeIndexEntry;
import com.drabenix.remotetlapi.xql.impl.cache.StreamListenerIOAdapterImpl;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.handler.AnnotatedOutputSequenceHandler;
import com.drabenix.tlapi.handler.NameTable;
import com.drabenix.tlapi.handler.ResultHandler;
import com.drabenix.tlapi.handler.TargetableUnmarshaller;

import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * A result set that records the streamed result into a NodeIndex while next() reads it. After
 * that, nodes can be re-read by ID from the stored bytes through a second unmarshaller.
 */
final public class CachedResultSet extends ResultSetImpl
{
	/**
	 * ID 0 stands for the master root. retrieveTree expands it into each of its top-level children
	 * in turn.
	 */
	public final static long MASTER_ROOT_NODE_ID = 0;

	// Object used to re-umarshall the cached node data.
	private TargetableUnmarshaller m_cachedUnmarshaller;

	// Object used to store the indexed node data.
	private NodeIndex m_nodeIndex;

	// Object used to listen to the stream being cached and build the node index.
	private StreamListenerIOAdapterImpl m_listener;

	// Self-explanatory.
	private static final int TEMP_BUFFER_SIZE = 4096;

	/**
	 * Creates a new cached ResultSet object for the specified statement and
	 * CCI-based result set.
	 */
	CachedResultSet (StatementImpl statementParent, ResultSet cciResultSet)
	{
		super(statementParent, cciResultSet);
	}

    /**
	* This method is called to initialize the CachedResultSet object and map the 
	* stored stream into a NodeIndex object.
	*
     *  @see com.drabenix.remotetlapi.xql.ResultSet#next
     *  @return True if an item is available in this ResultSet; otherwise false.
     *  @exception XQLException If the underlying driver implementation threw an 
	 *		exception while trying to read the item.
     *	@exception XQLClosedException Thrown if this ResultSet is closed.
     */
	public final boolean next () throws XQLException
	{
		// Setup runs only on the first call. A non-null m_unmarshaller is the flag that every
		// accessor below checks, so next() must be called before any node lookup.
		if (m_unmarshaller == null)
		{
			// Initialize the OutputSequence stuff.
			setUnmarshaller();

			// Get the name table from our unmarshaller object.
			NameTable nameTable = m_unmarshaller.getNameTable();

			// Create the new node index.
			m_nodeIndex = new NodeIndex();

			// Create and set a new listener so that we can build the cache.
			m_listener = new StreamListenerIOAdapterImpl(m_nodeIndex);
			// Registering before super.next() reads anything lets the listener index the first
			// item's bytes too. The cached unmarshaller shares the same name table, so names in
			// re-read bytes resolve identically.
			m_unmarshaller.register (m_listener);

			// Create the cached unmarshaller object so that we can re-target it
			// for each request of specific node data.
			m_cachedUnmarshaller = new TargetableUnmarshaller(nameTable);
		}

		boolean returnValue = super.next();

		return returnValue;
	}

	public boolean processNode (ContentHandler contentHandler) throws XQLException, XQLInvalidOperationException
	{
		// This throws an unchecked exception, not an XQLException, so callers catching only
		// XQLException will not see it.
		throw new UnsupportedOperationException("The Cached Result Set does not support this function.");
	}

	/**
	 * The result set must be intact, as if pointing to the first root item, before executing 
	 * this call. This call does not modify the result set in any way. */
	public void getPathToRoot (long nodeID, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException
	{
		// next() has not run yet, so there is no index to read.
		if (m_unmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// Validate the OutputSequence
		if (os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

		// Get the path to root.
		NodeIndexEntry[] pathNodes = m_nodeIndex.getPathToRoot(nodeID);

		// Send the data for each node to the output sequence.
		sendNodeData2OutputSequence(pathNodes, os);	  
	}


	/**
	 * The result set must be intact, as if pointing to the first item, before executing 
	 * this call. This call does not modify the result set in any way. */
	public void retrieveTree (long nodeID, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException
	{
		// This field is set in the same first-call block as m_unmarshaller, so the same
		// precondition applies.
		if (m_cachedUnmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// Validate the OutputSequence
		if (os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

		// # #
		// Retrieve a tree.
		// # #

		// Check if the User wants the whole Tree.
		// Get each root item and then go through each of its children.
		if (nodeID == MASTER_ROOT_NODE_ID)
		{
			// Get all the nodes at the next level.
			NodeIndexEntry[] childNodes = m_nodeIndex.getChildNodes(nodeID, 0, m_nodeIndex.getChildCount(nodeID)-1);
			// Each top-level child is retrieved as its own tree, in index order, into the same
			// output sequence.
			for (int i=0; i<childNodes.length; i++)
			{
				retrieveTree (childNodes[i].getNodeID(), os);
			}

			// Finished.
			return;
		}

		// Get the node starting offset and length.
		NodeIndexEntry rootNode = m_nodeIndex.getNode(nodeID);
		// An offset of -1 marks a node with no stored bytes of its own. Such a node emits nothing
		// at the end of this method unless it has attributes.
		long startingOffset = rootNode.getOffset();
		long endingOffset = startingOffset;
		int  endingLength = rootNode.getLength();
	
		// Check if we need to process attributes.
		int attrCount = m_nodeIndex.getAttributeCount(nodeID);
		// The range end is taken from the last attribute, at index attrCount-1.
		if (attrCount > 0 && startingOffset == -1)
		{
			// There are attributes for this item and its only top level, so
			// use the first attribute's starting offset, but just the last 
			// attribute's ending offset.
			NodeIndexEntry[] nodes = m_nodeIndex.getAttributeNodes(nodeID, 0, 0);
			startingOffset = nodes[0].getOffset();
			int lastIndex = (attrCount-1);
			nodes = m_nodeIndex.getAttributeNodes(nodeID, lastIndex, lastIndex);

			// Get the data and length.
			endingOffset = nodes[0].getOffset();
			endingLength = nodes[0].getLength();
		}

		// Check if we need to process children.
		// Do not process children if we are already kind of 
		// processing a leaf node (pre-tracker: two end attributes).
		int childCount = m_nodeIndex.getChildCount(nodeID);
		// Descendants follow their node in the stored stream, so the subtree ends where its
		// deepest last descendant ends. That descendant is found by always following the last
		// child. Example: the node has children A and B, B has children C and D, and D is a leaf,
		// so the end is D's offset plus D's length.
		if (childCount > 0)
		{
			// Find the last descendant for this item node by always
			// following the last child.
			//
			// n=[num of children] || n=n-1
			// n=1, m=n.getChild=0
			// n=m, m=n.getChild=1
			// n=m, m=n.getChild=1
			// n=m, m=n.getChild=0
			// n=ending data offset
			// n+(last byte)=lengthToRead
			//
			// Loop until we find a leaf node.
			//
			boolean moreChildren = true;
			long lastNodeID = nodeID;
			NodeIndexEntry lastNode = null;

			while (moreChildren)
			{
				// Get all the children of the last child we found.
				int lastNodeChildCount = m_nodeIndex.getChildCount(lastNodeID);
				// Because childCount > 0, the loop always descends at least once, so lastNode is
				// set before the leaf is reached.
				if (lastNodeChildCount == 0) 
				{
					// The last child has no children, so this is it.
					// Set the ending offset and length.
					if (lastNode != null)
					{
						endingOffset = lastNode.getOffset();
						endingLength = lastNode.getLength();
					}

					// We are done.
					moreChildren = false;
					continue;
				}

				// Get the last child node.
				int lastIndex = (lastNodeChildCount-1);
				NodeIndexEntry[] nodes = m_nodeIndex.getChildNodes(lastNodeID, lastIndex, lastIndex);
				lastNode = nodes[0];
				lastNodeID = lastNode.getNodeID();
			}
		}
	
		// Got an item, so read it out in to a stream and then convert it to SAX events to the handler.
		if (startingOffset != -1)
		{
			// This turns the end into a byte count. Example: start 100 and last descendant at
			// offset 180 with length 20 give end 200, so 100 bytes are read.
			endingOffset += endingLength;
			endingLength = (int) (endingOffset-startingOffset);
			byte[] nodeStream = new byte[endingLength];
			try
			{
				// The offset is narrowed to int here, so only bytes in the first Integer.MAX_VALUE
				// of the cache are reachable on this path.
				m_listener.readStoredBytes (nodeStream, (int)startingOffset, endingLength);
			}
			catch (IOAdapterException e)
			{
				// Read failures on the cache are logged and surfaced as unexpected errors rather
				// than passed through.
				XQLException ex = new XQLException(new UnexpectedErrorException(e));
				logException (ex);
				throw (ex);
			}
			catch (IOException e)
			{
				XQLException ex = new XQLException(new UnexpectedErrorException(e));
				logException (ex);
				throw (ex);
			}

			// Tell the unmarshaller to re-process the cached stream.
			m_cachedUnmarshaller.target (
				nodeID,
				nodeStream, 
				0, 
				endingLength
				);

			// The unmarshaller must be targeted before processAll, because processAll consumes
			// whatever bytes were last targeted.
			try
			{
				// Send the data that was read back to the SAX  events handler.
				ResultHandler resultHandler = new AnnotatedOutputSequenceHandler(os);
				// TLException is wrapped directly. Any other exception, including runtime ones, is
				// wrapped as unexpected.
				m_cachedUnmarshaller.processAll(resultHandler);
			}
			catch (TLException e)
			{
				// This should never occur, but just in case...
				XQLException ex = new XQLException(e);
				logException (ex);
				throw (ex);
			}
			catch (Exception e)
			{
				XQLException ex = new XQLException(new UnexpectedErrorException(e));
				logException (ex);
				throw (ex);
			}
		}
	}


	/**
	 * The result set must be intact, as if pointing to the first item, before executing 
	 * this call. This call does not modify the result set in any way. */
	public void getAttributeNodes(long nodeID, int startNodeIndex, int endNodeIndex, AnnotatedOutputSequence os)
		throws XQLException, XQLInvalidOperationException
	{
		// next() must have run at least once before attribute nodes can be read.
		if (m_unmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// Validate the start/end indexes
		if (startNodeIndex < 0) throw new IllegalArgumentException("The parameter 'startNodeIndex' must be zero (0) or greater.");
		// Both indexes are inclusive. Equal indexes select a single node, and only end < start is
		// rejected.
		if (endNodeIndex < 0)   throw new IllegalArgumentException("The parameter 'endNodeIndex' must be zero (0) or greater.");
		if (endNodeIndex < startNodeIndex) throw new IllegalArgumentException("The parameter 'endNodeIndex' must not be greater or equal to the" +
													                                                     "parameter 'startNodeIndex'.");

		// Validate the OutputSequence
		if (os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

		// Get the range of nodes.
		NodeIndexEntry[] nodes = m_nodeIndex.getAttributeNodes(nodeID, startNodeIndex, endNodeIndex);	  
		// Nodes are emitted in index order into one output sequence.
		sendNodeData2OutputSequence(nodes, os);
	}

	public int getAttributeCount(long nodeID) throws XQLException, XQLInvalidOperationException
	{
		if (m_unmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// This count reflects only what the listener has indexed so far.
		return m_nodeIndex.getAttributeCount(nodeID);
	}

	/**
	 * The result set must be intact, as if pointing to the first item, before executing 
	 * this call. This call does not modify the result set in any way. */
	public void getChildNodes(long nodeID, int startNodeIndex, int endNodeIndex, AnnotatedOutputSequence os)
		throws XQLException, XQLInvalidOperationException
	{
		// next() must have run at least once before child nodes can be read.
		if (m_unmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// Validate the start/end indexes
		if (startNodeIndex < 0) throw new IllegalArgumentException("The parameter 'startNodeIndex' must be zero (0) or greater.");
		// Both indexes are inclusive. Equal indexes select a single child, and only end < start is
		// rejected.
		if (endNodeIndex < 0)   throw new IllegalArgumentException("The parameter 'endNodeIndex' must be zero (0) or greater.");
		if (endNodeIndex < startNodeIndex) throw new IllegalArgumentException("The parameter 'endNodeIndex' must not be greater or equal to the" +
													                                                     "parameter 'startNodeIndex'.");

		// Validate the OutputSequence
		if (os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

		// Get the range of nodes.
		NodeIndexEntry[] nodes = m_nodeIndex.getChildNodes(nodeID, startNodeIndex, endNodeIndex);	  
		sendNodeData2OutputSequence(nodes, os);
	}

	public int getChildCount(long nodeID) throws XQLException, XQLInvalidOperationException
	{
		if (m_unmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// This count reflects only what the listener has indexed so far.
		return m_nodeIndex.getChildCount(nodeID);
	}

	public boolean isTreeComplete(long nodeID) throws XQLException, XQLInvalidOperationException
	{
		if (m_unmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// The answer comes from the index as built by reads so far.
		return m_nodeIndex.isTreeComplete(nodeID);
	}

	public void getNode(long nodeID, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException
	{
		if (m_unmarshaller == null) 
		{
			XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
			logException (e);
			throw (e);
		}

		// Validate the nodeID
		if (nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

		// Validate the OutputSequence
		if (os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

		// Get the specified node.
		NodeIndexEntry[] nodes = new NodeIndexEntry[1];
		// A one-element array lets the shared emitter handle a single node.
		nodes[0] = m_nodeIndex.getNode(nodeID);

		// Send the data for the node to the output sequence.
		sendNodeData2OutputSequence(nodes, os);	  
	}

	/**
	 * The 4096-byte buffer is reused across nodes. One handler is shared, so output order follows
	 * the array order.
	 */
	private void sendNodeData2OutputSequence (
		NodeIndexEntry[] nodes,
		AnnotatedOutputSequence outputSequence
		) throws XQLException
	{
		// Get the number of nodes to process.
		int nodeCount = nodes.length;

		// Setup a temporary read buffer.
		byte[] nodeStream = new byte[TEMP_BUFFER_SIZE];

		// Setup a OutputSequenceHandler object for the unmarshaller.
		ResultHandler resultHandler = new AnnotatedOutputSequenceHandler(outputSequence);

		// Process each of the given nodes.
		for (int i=0; i<nodeCount; i++) 
		{
			// Get the node offset and length.
			NodeIndexEntry node = nodes[i];
			long offset = node.getOffset();
			int  length = node.getLength();
		
			// A larger node replaces the buffer with one of exactly its length. For example, a
			// 10000-byte node gets a 10000-byte buffer, which later nodes reuse if they fit.
			if (length > TEMP_BUFFER_SIZE)
			{
				nodeStream = new byte[length];
			}

			try
			{
				// The returned count replaces the requested length, so only bytes actually read
				// are passed to the unmarshaller.
				length = m_listener.readStoredBytes (nodeStream, offset, length);
			}
			catch (IOAdapterException e)
			{
				XQLException ex = new XQLException(new UnexpectedErrorException(e));
				logException (ex);
				throw (ex);
			}
			catch (IOException e)
			{
				XQLException ex = new XQLException(new UnexpectedErrorException(e));
				logException (ex);
				throw (ex);
			}

			// Tell the unmarshaller to process the cached stream.
			m_cachedUnmarshaller.target (
				node.getNodeID(),
				nodeStream, 
				0, 
				length
				);

			try
			{
				// Send the data that was read back to the SAX  events handler.
				m_cachedUnmarshaller.processAll(resultHandler);
			}
			catch (TLException e)
			{
				// This should never occur, but just in case...
				XQLException ex = new XQLException(e);
				logException (ex);
				throw (ex);
			}
			catch (Exception e)
			{
				XQLException ex = new XQLException(new UnexpectedErrorException(e));
				logException (ex);
				throw (ex);
			}
		}

		// Clean up any temporary buffers that may have been created.
		nodeStream = null;
	}
}  // our CachedResultSet class ends here
