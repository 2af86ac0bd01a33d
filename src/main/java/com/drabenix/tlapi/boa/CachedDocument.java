/*
 * Declares a query result held on the client that can be streamed whole to an output sequence or a
 * SAX handler, or read piece by piece by node id: child and attribute counts, slices of them by
 * index range, and whole subtrees.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import org.xml.sax.ContentHandler;

/**
 * CachedDocument is the result of a query kept on the client, whose nodes can be read
 * piece by piece.
 */
public interface CachedDocument {
    public void applyOutputSequence(AnnotatedOutputSequence outputSequence) throws BusinessObjectException;
    public void applyContentHandler(ContentHandler handler) throws BusinessObjectException;
    public void close() throws BusinessObjectException;
    public int getChildCount(long parentID) throws BusinessObjectException;
    public int getAttributeCount(long nodeID) throws BusinessObjectException;
    /**
     * Results go to an AnnotatedOutputSequence, which gets each node's instance id before that
     * node is stored.
     */
    public void getChildNodes(long parentID, int firstChildIndex, int lastChildIndex, AnnotatedOutputSequence sequence) throws BusinessObjectException;
    public void getAttributeNodes(long nodeID, int firstAttributeIndex, int lastAttributeIndex, AnnotatedOutputSequence sequence) throws BusinessObjectException;
    public boolean isTreeComplete(long nodeID) throws BusinessObjectException;
    public void retrieveTree(long nodeID, AnnotatedOutputSequence outputSequence) throws BusinessObjectException;
}
