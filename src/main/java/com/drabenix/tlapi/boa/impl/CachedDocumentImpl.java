/*
 * Presents a cached XQL result set as a CachedDocument that a caller can walk by node id. Each
 * query call (child and attribute counts, ranges of child or attribute nodes, tree completeness,
 * whole subtrees) goes straight to the result set. Any XQLException is rethrown as a
 * BusinessObjectException, so callers only ever deal with the interface's exception type. The
 * statement is kept only so that close can release it.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.CachedDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.CachedResultSet;

import org.xml.sax.ContentHandler;

public class CachedDocumentImpl implements CachedDocument
{
	private Statement m_statement;
	/**
	 * The node ids passed to the query methods are ids inside this result set.
	 */
	private CachedResultSet m_resultSet;

	public CachedDocumentImpl(Statement statement, CachedResultSet resultSet)
	{
		m_statement = statement;
		m_resultSet = resultSet;
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#applyOutputSequence(com.drabenix.tlapi.AnnotatedOutputSequence)
	 */
	public void applyOutputSequence(AnnotatedOutputSequence outputSequence)
		throws BusinessObjectException
	{
		try
		{
			// Output is written only when next() reports a row; with an empty result set the
			// sequence is left untouched.
			if (m_resultSet.next())
				m_resultSet.processOutputSequence(outputSequence);
		}
		catch (XQLException exception)
		{
			throw new BusinessObjectException(exception);
		}
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#applyContentHandler(org.xml.sax.ContentHandler)
	 */
	public void applyContentHandler(ContentHandler handler)
		throws BusinessObjectException
	{
		// Content handlers are not supported: the exception is wrapped so that it still matches
		// the declared BusinessObjectException.
		throw new BusinessObjectException(new UnsupportedOperationException());
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#close()
	 */
	public void close()
		throws BusinessObjectException
	{
		try
		{
			// The statement that produced the result set is closed, not the result set itself.
			m_statement.close();
		}
		catch (XQLException exception)
		{
			throw new BusinessObjectException(exception);
		}
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#getChildCount(long)
	 */
	public int getChildCount(long parentID)
		throws BusinessObjectException
	{
		try
		{
			return(m_resultSet.getChildCount(parentID));
		}
		catch (XQLException exception)
		{
			throw new BusinessObjectException(exception);
		}
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#getAttributeCount(long)
	 */
	public int getAttributeCount(long nodeID)
		throws BusinessObjectException
	{
		try
		{
			return(m_resultSet.getAttributeCount(nodeID));
		}
		catch (XQLException exception)
		{
			throw new BusinessObjectException(exception);
		}
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#getChildNodes(long, int, int, com.drabenix.tlapi.AnnotatedOutputSequence)
	 */
	public void getChildNodes(
		long parentID,
		int firstChildIndex,
		int lastChildIndex,
		AnnotatedOutputSequence sequence)
		throws BusinessObjectException
	{
		try
		{
			// Nodes are written into the given sequence instead of being returned.
			m_resultSet.getChildNodes(parentID,
				firstChildIndex, lastChildIndex, sequence);
		}
		catch (XQLException exception)
		{
			throw new BusinessObjectException(exception);
		}
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#getAttributeNodes(long, int, int, com.drabenix.tlapi.AnnotatedOutputSequence)
	 */
	public void getAttributeNodes(
		long nodeID,
		int firstAttributeIndex,
		int lastAttributeIndex,
		AnnotatedOutputSequence sequence)
		throws BusinessObjectException
	{
		try
		{
			m_resultSet.getAttributeNodes(nodeID,
				firstAttributeIndex, lastAttributeIndex, sequence);
		}
		catch (XQLException exception)
		{
			throw new BusinessObjectException(exception);
		}
	}

	/**
	 * @see com.drabenix.tlapi.boa.CachedDocument#isTreeComplete(long)
	 */
	public boolean isTreeComplete(long nodeID)
		throws BusinessObjectException
	{
		try
		{
			// Reports whether the subtree under this node is fully held in the result set.
			boolean treeIsComplete = m_resultSet.isTreeComplete(nodeID);
			return(treeIsComplete);
		}
		catch (XQLException exception)
		{
			throw new BusinessObjectException(exception);
		}
	}

	/**
	* see: interface
	 */
	public void retrieveTree(long nodeID, AnnotatedOutputSequence outputSequence)
		throws BusinessObjectException
	{
		try
		{
			m_resultSet.retrieveTree(nodeID, outputSequence);
		}
		catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		}
	}
}
