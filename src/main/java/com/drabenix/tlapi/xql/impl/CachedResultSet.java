package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.ResultSet;
import com.drabenix.error.TLException;
import com.drabenix.error.xql.InvalidOperationException;
import com.drabenix.error.xql.UnexpectedErrorException;
import com.drabenix.pcs.io.IOAdapterException;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.handler.AnnotatedOutputSequenceHandler;
import com.drabenix.tlapi.handler.NameTable;
import com.drabenix.tlapi.handler.ResultHandler;
import com.drabenix.tlapi.handler.TargetableUnmarshaller;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLInvalidOperationException;
import com.drabenix.tlapi.xql.impl.cache.NodeIndex;
import com.drabenix.tlapi.xql.impl.cache.NodeIndexEntry;
import com.drabenix.tlapi.xql.impl.cache.StreamListenerIOAdapterImpl;

import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * A ResultSet that caches the unmarshalled node data so that nodes can be
 * retrieved again by their node identifier.
 */
public final class CachedResultSet extends ResultSetImpl {

    /**
     * Node identifier 0 stands for the master root; retrieveTree expands it into each top-level
     * node of the result.
     */
    public static final long MASTER_ROOT_NODE_ID = 0;

    /**
     * A TargetableUnmarshaller object created with the same NameTable as the m_unmarshaller of the ResultSet.
     */
    private TargetableUnmarshaller m_cachedUnmarshaller;

    /**
     * The NodeIndex object built for this cache.
     */
    private NodeIndex m_nodeIndex;

    /**
     * Records the raw stream bytes during unmarshalling; every cached read goes back through
     * readStoredBytes on it.
     */
    private StreamListenerIOAdapterImpl m_listener;

    /**
     * Starting size, 4096 bytes, of the reusable read buffer in sendNodeData2OutputSequence.
     */
    private static final int TEMP_BUFFER_SIZE = 1024 * 4;

    /**
     * Package-private; instances are created within this package.
     */
    CachedResultSet( StatementImpl statementParent, ResultSet cciResultSet ) {
        super( statementParent, cciResultSet );
    }

    /** 
     * On the first call, sets up the cache infrastructure before reading:
     * the NodeIndex, a StreamListenerIOAdapterImpl registered with the
     * Unmarshaller that records the node data into that index, and a
     * TargetableUnmarshaller sharing the Unmarshaller's NameTable that is
     * used to unmarshall individual nodes from the cache.
     *
     * The registered listener does its work while the stream is being
     * unmarshalled, so no extra processing is required at this level.
     */
    public final boolean next() throws XQLException {
        /* see if we need to build the components of our Cached ResultSet */
        if( m_unmarshaller == null ) {
            // Setup runs once, keyed on m_unmarshaller being null. The listener has to be
            // registered before super.next() reads anything, or the bytes read would not be
            // recorded into the index.
            setUnmarshaller();

            /* first get the NameTable from the Unmarshaller */
            NameTable nameTable = m_unmarshaller.getNameTable();

            /* now create the NodeIndex and Listener for this Unmarshaller */
            m_nodeIndex = new NodeIndex();
            m_listener = new StreamListenerIOAdapterImpl( m_nodeIndex );
            m_unmarshaller.register( m_listener );

            /* create the TargetableUnmarshaller we will use to unmarshall 
               the individual nodes from the cache */
            m_cachedUnmarshaller = new TargetableUnmarshaller( nameTable );
        }

        /* we've built the infrastructure, now just go read the 'next' node. */
        boolean returnValue = super.next();

        return returnValue;
    }

    /**
     * Function processNode will throw an error if called.  This function is only
     * supported in the Streaming Result Set
     */
    public boolean processNode( ContentHandler contentHandler ) throws XQLException, XQLInvalidOperationException {
        // Thrown unchecked, so it is not logged through logException.
        throw new UnsupportedOperationException( "The Cached Result Set does not support this function." );
    }

    /**
     * Writes the cached data of the nodes on the path from the root of the
     * ResultSet to the given nodeID into the specified AnnotatedOutputSequence.
     *
     * @param    nodeID    The identifier of a node from which to return ancestor and self data.
     * @param     os        An open, writable AnnotatedOutputSequence
     *                     to receive the serialization of the path nodes as annotated output. 
     * 
     * @throws XQLException
     */
    public void getPathToRoot( long nodeID, AnnotatedOutputSequence os ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_unmarshaller == null ) {
            // The accessors need next() to have run at least once, since the index and listener
            // exist only after that. Otherwise the exception is logged and then thrown.
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }
        else if( os == null ) {
            throw new IllegalArgumentException( "The parameter 'os' must not be NULL." );
        }

        /* get the path nodes for this nodeID */
        NodeIndexEntry[] pathNodes = m_nodeIndex.getPathToRoot( nodeID );
        /* and output the data in the pathNodes to the output stream */
        sendNodeData2OutputSequence( pathNodes, os );
    }

    /**
     * Writes an XML node and its descendants from the cache into the
     * specified AnnotatedOutputSequence. For the master root node
     * (MASTER_ROOT_NODE_ID), every top-level node is written in turn.
     * <p>
     * If the node has no known starting offset in the cache, nothing is written.
     * 
     * @param nodeID             The identifier of a node from which to 
     *                           begin the serialization.
     * @param os                 An open, writeable AnnotatedOutputSequence
     *                           to receive the serialization of the node
     *                           and its descendants as annotated output.
     *
     * @throws XQLException
     */
    public void retrieveTree( long nodeID, AnnotatedOutputSequence os ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_cachedUnmarshaller == null ) {
            // This checks m_cachedUnmarshaller, which next() creates in the same one-time block as
            // m_unmarshaller, so the condition is the same.
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }
        else if( os == null ) {
            throw new IllegalArgumentException( "The parameter 'os' must not be NULL." );
        }

        /* now see if we're just getting all top-level nodes */
        if( nodeID == MASTER_ROOT_NODE_ID ) {
            /* if so, iterate over all top-level nodes and call retrieveTree on them */
            NodeIndexEntry[] childNodes = m_nodeIndex.getChildNodes( nodeID, 0, m_nodeIndex.getChildCount( nodeID ) - 1 );
            // Each top-level child goes through the single-node path below, in index order, into
            // the same output sequence.
            for( int i = 0; i < childNodes.length; i++ ) {
                retrieveTree( childNodes[i].getNodeID(), os );
            }
            return;
        }

        /* get this node and set up the expectatations of where the data
           begins and ends */
        NodeIndexEntry rootNode = m_nodeIndex.getNode( nodeID );
        // An offset of -1 means the node has no recorded start in the cache. Its attributes then
        // give the start; without them nothing is written for it.
        long startingOffset = rootNode.getOffset();
        long endingOffset = startingOffset;
        // By default the span is just the node's own bytes. For example, offset 100 and length 20
        // cover bytes 100 to 119.
        int endingLength = rootNode.getLength();
        /* but make sure that we find either the last attribute node, or
           the last child node (depending on where the true data actually
           begins and ends) */
        int attrCount = m_nodeIndex.getAttributeCount( nodeID );
        if( attrCount > 0 ) {
            /* do we already know where this node's data is? */
            if( startingOffset == -1 ) {
                /* nope, it starts with this node's attributes */
                startingOffset = m_nodeIndex.getAttributeNodes( nodeID, 0, 0 )[0].getOffset();
            }
            /* either way it reaches at least to the last attribute */
            int lastIndex = attrCount - 1;
            NodeIndexEntry[] nodes = m_nodeIndex.getAttributeNodes( nodeID, lastIndex, lastIndex );
            endingOffset = nodes[0].getOffset();
            endingLength = nodes[0].getLength();
        }
        // The end of the span comes from the deepest last descendant. It is found by following the
        // last child at each level until a node with no children is reached.
        int childCount = m_nodeIndex.getChildCount( nodeID );
        if( childCount > 0 ) {
            boolean moreChildren = true;
            long lastNodeID = nodeID;
            NodeIndexEntry lastNode = null;

            while( moreChildren ) {
                int lastNodeChildCount = m_nodeIndex.getChildCount( lastNodeID );
                if( lastNodeChildCount == 0 ) {
                    // lastNode is still null only if nodeID itself has no children, and then the
                    // node's own bounds are kept.
                    if( lastNode != null ) {
                        endingOffset = lastNode.getOffset();
                        endingLength = lastNode.getLength();
                    }
                    moreChildren = false;
                    continue;
                }
                int lastIndex = lastNodeChildCount - 1;
                NodeIndexEntry[] nodes = m_nodeIndex.getChildNodes( lastNodeID, lastIndex, lastIndex );
                lastNode = nodes[0];
                lastNodeID = lastNode.getNodeID();
            }
        }

        /* now we have the actual offsets, if we have data, commit it to
           our temporary space */
        if( startingOffset != -1 ) {
            // Example: node at offset 100, deepest last descendant at offset 300 with length 12.
            // This gives endingOffset 312 and endingLength 212, so bytes 100 to 311 are read in
            // one piece.
            endingOffset += endingLength;
            /* make sure we correctly grab all of the declared bytes */
            endingLength = (int)(endingOffset - startingOffset);
            byte[] nodeStream = new byte[endingLength];

            try {
                m_listener.readStoredBytes( nodeStream, startingOffset, endingLength );
            }
            catch( IOAdapterException e ) {
                // Both read failures are wrapped in UnexpectedErrorException, logged, and rethrown
                // as XQLException.
                XQLException ex = new XQLException( new UnexpectedErrorException( e ));
                logException( ex );
                throw ex;
            }
            catch( IOException e ) {
                XQLException ex = new XQLException( new UnexpectedErrorException( e ));
                logException( ex );
                throw ex;
            }
            /* now unmarshall the data into the sequence for our return handler */
            m_cachedUnmarshaller.target( nodeID, nodeStream, 0, endingLength );

            try {
                ResultHandler resultHandler = new AnnotatedOutputSequenceHandler( os );
                m_cachedUnmarshaller.processAll( resultHandler );
            }
            catch( TLException e ) {
                // TLException is wrapped directly. Any other exception is first wrapped in
                // UnexpectedErrorException. Both are logged before being thrown.
                XQLException ex = new XQLException( e );
                logException( ex );
                throw ex;
            }
            catch( Exception e ) {
                XQLException ex = new XQLException( new UnexpectedErrorException( e ));
                logException( ex );
                throw ex;
            }
        }
    }

    /**
     * Writes the cached data of the attribute nodes of the given element,
     * from startNodeIndex through endNodeIndex, into the specified
     * AnnotatedOutputSequence.
     *
     * @param    nodeID          An element node identifier specifying the parent node for the attribute(s) to be returned.
     * @param    startNodeIndex  The beginning ordinal offset to identify the first attribute node 
     * @param    endNodeIndex    The ending ordinal offset to identify the last attribute node
     * @param    os              An open, writable AnnotatedOutputSequence to receive the serialization of the attribute nodes as annotated output.
     * 
     * @throws XQLException
     */
    public void getAttributeNodes( long nodeID, int startNodeIndex, int endNodeIndex, AnnotatedOutputSequence os ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_unmarshaller == null ) {
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }
        else if( startNodeIndex < 0 ) {
            throw new IllegalArgumentException( "The parameter 'os' must be zero (0) or greater." );
        }
        else if( endNodeIndex < 0 ) {
            throw new IllegalArgumentException( "The parameter 'endNodeIndex' must be zero (0) or greater." );
        }
        else if( ( endNodeIndex < startNodeIndex ) ) {
            throw new IllegalArgumentException( "The parameter 'endNodeIndex' must not be greater or equal to the" + "parameter 'startNodeIndex'." );
        }
        else if( os == null ) {
            throw new IllegalArgumentException( "The parameter 'os' must not be NULL." );
        }

        /* get the attribute nodes specified from the index */
        NodeIndexEntry[] nodes = m_nodeIndex.getAttributeNodes( nodeID, startNodeIndex, endNodeIndex );
        /* and output the data in the nodes to the output stream */
        sendNodeData2OutputSequence( nodes, os );
    }

    /**
     * Returns the attribute count held by the index at the time of the call, without reading
     * further.
     */
    public int getAttributeCount( long nodeID ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_unmarshaller == null ) {
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }

        /* get and return the current count */
        return m_nodeIndex.getAttributeCount( nodeID );
    }

    /**
     * Writes the cached data of the non-attribute child nodes of the given
     * node, from startNodeIndex through endNodeIndex, into the specified
     * AnnotatedOutputSequence.
     *
     * @param    nodeID         An element node identifier specifying the parent node for the child(ren) to be returned.
     * @param    startNodeIndex The beginning ordinal offset to identify the first child node being requested
     * @param    endNodeIndex   The ending ordinal offset to identify the last child node being requested
     * @param    os             An open, writeable AnnotatedOutputSequence to receive the serialization of the child nodes as annotated output.
     *
     * @throws XQLException
     */
    public void getChildNodes( long nodeID, int startNodeIndex, int endNodeIndex, AnnotatedOutputSequence os ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_unmarshaller == null ) {
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }
        else if( startNodeIndex < 0 ) {
            throw new IllegalArgumentException( "The parameter 'os' must be zero (0) or greater." );
        }
        else if( endNodeIndex < 0 ) {
            throw new IllegalArgumentException( "The parameter 'endNodeIndex' must be zero (0) or greater." );
        }
        else if( ( endNodeIndex < startNodeIndex ) ) {
            throw new IllegalArgumentException( "The parameter 'endNodeIndex' must not be greater or equal to the" + "parameter 'startNodeIndex'." );
        }
        else if( os == null ) {
            throw new IllegalArgumentException( "The parameter 'os' must not be NULL." );
        }

        /* get the child nodes specified from the index */
        NodeIndexEntry[] nodes = m_nodeIndex.getChildNodes( nodeID, startNodeIndex, endNodeIndex );
        /* and output the data in the nodes to the output stream */
        sendNodeData2OutputSequence( nodes, os );
    }

    /**
     * Returns the child count held by the index at the time of the call, without reading further.
     */
    public int getChildCount( long nodeID ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_unmarshaller == null ) {
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }

        /* get the current count */
        return m_nodeIndex.getChildCount( nodeID );
    }

    /**
     * Reports what the index holds for nodeID. It does not read more of the stream to find out.
     */
    public boolean isTreeComplete( long nodeID ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_unmarshaller == null ) {
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }

        /* get the current status of the node */
        return m_nodeIndex.isTreeComplete( nodeID );
    }

    /**
     * Writes the cached data of the single node identified by nodeID into
     * the specified AnnotatedOutputSequence.
     *
     * @param    nodeID         The identifier of the node to be returned.
     * @param    os             An open, writeable AnnotatedOutputSequence to receive the serialization of the node as annotated output.
     *
     * @throws XQLException
     */
    public void getNode( long nodeID, AnnotatedOutputSequence os ) throws XQLException, XQLInvalidOperationException {
        /* validate parameters */
        if( m_unmarshaller == null ) {
            XQLException e = new XQLInvalidOperationException( new InvalidOperationException());
            logException( e );
            throw e;
        }
        else if( nodeID < 0 ) {
            throw new IllegalArgumentException( "The parameter 'nodeID' must be zero (0) or greater." );
        }
        else if( os == null ) {
            throw new IllegalArgumentException( "The parameter 'os' must not be NULL." );
        }

        /* get the node specified from the index */
        NodeIndexEntry[] nodes = { m_nodeIndex.getNode( nodeID ) };
        /* and output the data in the nodes to the output stream */
        sendNodeData2OutputSequence( nodes, os );
    }

    private void sendNodeData2OutputSequence( NodeIndexEntry[] nodes, AnnotatedOutputSequence outputSequence ) throws XQLException {
        int nodeCount = nodes.length;
        // One buffer is reused for all nodes and replaced only by a larger one. For example,
        // lengths 100, 6000 and 200 use the 4096-byte buffer, then a 6000-byte buffer for the
        // second and third.
        byte[] nodeStream = new byte[TEMP_BUFFER_SIZE];
        // A single handler serves every node, so the nodes go into the sequence in array order.
        ResultHandler resultHandler = new AnnotatedOutputSequenceHandler( outputSequence );

        for( int i = 0; i < nodeCount; i++ ) {
            NodeIndexEntry node = nodes[i];
            long offset = node.getOffset();
            int length = node.getLength();
            if( length > TEMP_BUFFER_SIZE ) {
                nodeStream = new byte[length];
            }
            try {
                // The count actually read replaces the declared length. Only that many bytes are
                // unmarshalled, so leftover bytes from an earlier, longer node in the reused
                // buffer are ignored.
                length = m_listener.readStoredBytes( nodeStream, offset, length );
            }
            catch( IOAdapterException e ) {
                XQLException ex = new XQLException( new UnexpectedErrorException( e ));
                logException( ex );
                throw ex;
            }
            catch( IOException e ) {
                XQLException ex = new XQLException( new UnexpectedErrorException( e ));
                logException( ex );
                throw ex;
            }
            /* now unmarshall the data into the sequence for our return handler */
            m_cachedUnmarshaller.target( node.getNodeID(), nodeStream, 0, length );
            try {
                m_cachedUnmarshaller.processAll( resultHandler );
            }
            catch( TLException e ) {
                XQLException ex = new XQLException( e );
                logException( ex );
                throw ex;
            }
            catch( Exception e ) {
                XQLException ex = new XQLException( new UnexpectedErrorException( e ));
                logException( ex );
                throw ex;
            }
        }

        nodeStream = null;
    }

}
