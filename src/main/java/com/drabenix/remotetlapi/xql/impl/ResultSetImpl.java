package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.error.xql.ClosedResultsetException;
import com.drabenix.error.xql.InvalidEncodingException;
import com.drabenix.error.xql.InvalidOperationException;
import com.drabenix.error.xql.InvalidTypeException;
import com.drabenix.error.xql.StreamReturnedException;
import com.drabenix.error.xql.UnexpectedErrorException;
import com.drabenix.remotetlapi.xql.ResultSet;
import com.drabenix.remotetlapi.xql.ResultSetMetaData;
import com.drabenix.remotetlapi.xql.XQLException;
import com.drabenix.remotetlapi.xql.XQLInvalidEncodingException;
import com.drabenix.remotetlapi.xql.XQLInvalidOperationException;
import com.drabenix.remotetlapi.xql.XQLInvalidTypeException;
import com.drabenix.remotetlapi.xql.XQLWarning;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.handler.AnnotatedOutputSequenceHandler;
import com.drabenix.tlapi.handler.OutputSequenceHandler;
import com.drabenix.tlapi.handler.ResultHandler;
import com.drabenix.tlapi.handler.SAXHandler;
import com.drabenix.tlapi.handler.SerializationHandler;
import com.drabenix.tlapi.handler.StringHandler;
import com.drabenix.tlapi.handler.Unmarshaller;
import com.drabenix.tlapi.handler.XQuerySAXHandler;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

import org.xml.sax.ContentHandler;

/**
 * ResultSetImpl is the implementation for ResultSet.
 * 
 */
public class ResultSetImpl implements ResultSet {

  /**
   * Used by toString(), which prints it with a fixed status text.
   */
  private static final String m_className = 
    ResultSetImpl.class.getName();
  
  /**
   * The owning statement. close() removes this result set from it, and every logged exception is
   * forwarded to it.
   */
  private final StatementImpl m_xqlStatementParent;
  
  private final com.drabenix.remoteconnector.jca.cci.ResultSet m_cciResultSet;
  
  /**
   * Filled by the first getMetaData() call on this result set, and returned by later calls on it.
   */
  private ResultSetMetaData m_xqlResultSetMetaData;
  
  /**
   * Null means there is no current item: before the first next(), after next() returned false,
   * after getBinaryStream() took over the results, and after close().
   */
  protected Unmarshaller m_unmarshaller;
  
  /**
   * Set by getBinaryStream(). Once it is non-null, next() stops reading and always returns false.
   */
  private InputStream m_resultStream;
  
  /**
   * String form of the current item, read lazily by processAtomicResult(). Null means not yet
   * read; next() and close() reset it so a new item is read afresh.
   */
  private String m_atomicResultValue;
  
  /**
   * Result of the last read in next(). Once it is false, later calls return false without touching
   * the unmarshaller again.
   */
  private boolean m_previousNextValue;

  /**
   * Once true, the typed getters, getStream() and the process methods reject the call with a
   * StreamReturnedException.
   */
  private boolean m_retrievedBinaryStream;
  
  private boolean m_isClosed;
  
  /**
   * Only processOutputSequence() passes this on to its handler, and nothing here resets it.
   */
  private boolean m_ignoreSetCompleteRequest;
  
  /**
   * Constructor for ResultSetImpl.
   *
   * @param statementParent The statement that created this result set.
   * @param cciResultSet The underlying connector result set.
   */
  ResultSetImpl(final StatementImpl statementParent, final com.drabenix.remoteconnector.jca.cci.ResultSet cciResultSet) {
    m_xqlStatementParent = statementParent; 
    m_cciResultSet = cciResultSet;  
    // Starts true so that the first next() call reads from the connector.
    m_previousNextValue = true;
    m_retrievedBinaryStream = false;
    m_isClosed = false;
}

  
  /** 
   * Set to ignore requests to call setComplete().
   */
  public void setIgnoreSetCompleteRequest() {
      m_ignoreSetCompleteRequest = true;
  }
  
  
  /**
   * Return true if there is a next item in the resultSet.
   * If there are no more items in the resultSet, false is returned.
   *
   * @exception XQLException if the ResultSet is closed or an I/O error occurs.
   */
  public boolean next() throws XQLException
  {    
    if(m_isClosed)
    {
        final XQLException e = new XQLException(
                new ClosedResultsetException());

        logException(e);
        throw e;
    }
    
    boolean returnValue = false;
    
    // Reads only while no binary stream has been handed out and the previous read found an item;
    // otherwise the result stays false.
    if(m_resultStream == null && m_previousNextValue)
    {
    	// Creates the unmarshaller from the connector stream on first use only.
    	setUnmarshaller();
    	try
        {
    		returnValue = m_unmarshaller.next();
    		m_previousNextValue = returnValue;
        }
        catch(IOException e)
        {
            final XQLException ex = new XQLException(
                    new UnexpectedErrorException(e));

            logException(ex);
            throw ex;
        }
    }
    
    // With no current item, every getter and process method now fails with
    // InvalidOperationException.
    if(!returnValue){
        m_unmarshaller = null;
    }
    // Clears the cached string so typed getters read the new item, not the previous one.
    m_atomicResultValue = null;
    
    return returnValue;
  }


  /**
   * Return an InputStream in binary mode.  Throws an XQLException when
   * there is a I/O error or the ResultSet is closed.
   *
   * @return An InputStream in binary mode.
   * @exception XQLException if the ResultSet is closed or an I/O error occurs.
   * @exception XQLInvalidOperationException if the user has not called next().
   */
  public final InputStream getBinaryStream()
      throws XQLException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException e = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(e);
        throw e;
    }
    
    // Allowed only with a current item from next(), or again after a stream was already returned.
    if(m_unmarshaller==null && !m_retrievedBinaryStream)
    {
        final XQLException e = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(e);
        throw e;
    }
    
    // Repeated calls return the same stream rather than a new one.
    if(m_resultStream==null)
    {
    	m_resultStream = new SerializationHandler(m_unmarshaller);
    }
    
    // All mode is switched on at every call, including repeats.
    try
    {
        ((SerializationHandler)m_resultStream).enableAllMode(true);
    }
    catch(IOException e)
    {
        final XQLException ex = new XQLException(
                new UnexpectedErrorException(e));

        logException(ex);
        throw ex;
    }
    
    // The stream now owns the results: next() returns false and the other getters report
    // StreamReturnedException.
    m_unmarshaller = null;
    m_retrievedBinaryStream = true;
    return m_resultStream;    
  }

  
  /**
   * Return an InputStream in the specified character encoding.  Throws an XQLException when
   * there is a I/O error or the ResultSet is closed.
   *
   * @param charset The character encoding to use.
   * @return An InputStream using the specified encoding.
   * @exception XQLException if the ResultSet is closed or an I/O error occurs.
   * @exception XQLInvalidOperationException if the user has not called next().
   * @exception XQLInvalidEncodingException if the encoding is invalid.
   */
  public final InputStream getBinaryStream(final String charset)
      throws XQLException, XQLInvalidOperationException, XQLInvalidEncodingException
  {
    if(m_isClosed)
    {
        final XQLException e = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(e);
        throw e;
    }
    
    // Checked after the closed check, and thrown without being logged.
    if(charset==null || charset.length()==0)
    {
        throw new IllegalArgumentException("Error: The parameter 'charset' "
                + "must not be NULL or empty.");
    }
    
    // The charset is applied only when this call creates the stream. If getBinaryStream() already
    // ran, the existing stream comes back with its encoding unchanged.
    if(m_resultStream==null)
    {
    	// Runs the same precondition checks and marks the stream as returned. If the encoding is
    	// rejected below, the stream stays created and marked.
    	getBinaryStream();
        
        try 
        {
        	((SerializationHandler)m_resultStream).setEncoding(charset);
        } 
        catch (UnsupportedEncodingException e)
        {
            final XQLException ex = new XQLInvalidEncodingException(
                    new InvalidEncodingException());

            logException(ex);
            throw ex;            
        }
    }
    
    return m_resultStream;        
  }


  /**
   * Process the results in this ResultSet, sending the resulting output sequence from 
   * processing to the outputSequence.
   *
   * @param outputSequence The OutputSequence to receive the results.
   * @exception XQLException if the ResultSet is closed or processing fails.
   * @exception XQLInvalidOperationException if the user has not called next().
   */
public final void processOutputSequence(final OutputSequence outputSequence)
        throws XQLException
    {
        if(m_isClosed)
        {
            final XQLException e = new XQLInvalidOperationException(
                    new ClosedResultsetException());
            logException(e);
            throw e;
        }
        if(m_retrievedBinaryStream)
        {
            final XQLException e = new XQLInvalidOperationException(
                    new StreamReturnedException());
            logException(e);
            throw e;
        }
        if(m_unmarshaller == null)
        {
            final XQLException e = new XQLInvalidOperationException(
                    new InvalidOperationException());
            logException(e);
            throw e;
        }
        if(outputSequence == null)
        {
            throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL.");
        }
        OutputSequenceHandler resultHandler;
        // An AnnotatedOutputSequence gets the annotated handler; other sequences get the plain
        // one.
        if(outputSequence instanceof AnnotatedOutputSequence)
        {
            resultHandler = new AnnotatedOutputSequenceHandler((AnnotatedOutputSequence)outputSequence);
        }
        else
        {
            resultHandler = new OutputSequenceHandler(outputSequence);
        }
        if(m_ignoreSetCompleteRequest)
        {
            resultHandler.setIgnoreSetCompleteRequest();
        }
        try
        {
            // Writes the current item, then every remaining one. It advances the unmarshaller
            // directly rather than through next().
            m_unmarshaller.processAll(resultHandler);
            while(m_unmarshaller.next())
            {
                m_unmarshaller.processAll(resultHandler);
            }
        }
        catch(com.drabenix.error.TLException e)
        {
            // Library errors are wrapped as they are, and only other exceptions become
            // UnexpectedErrorException. These catches must therefore stay ahead of the general
            // one.
            final XQLException ex = new XQLException(e);
            logException(ex);
            throw ex;
        }
        catch(com.drabenix.error.TLRuntimeException e)
        {
            final XQLException ex = new XQLException(e);
            logException(ex);
            throw ex;
        }
        catch(final Exception e)
        {
            final XQLException ex = new XQLException(
                    new UnexpectedErrorException(e));
            logException(ex);
            throw ex;
        }
    }

  /**
   * {@inheritDoc}
   */
  public final void close() throws XQLException
  {
    // Remove myself from the parent's set of result sets
    m_xqlStatementParent.removeResultSetChild(this);
    // This is the step that leaves the parent's set untouched, so it runs after the removal.
    closeWithoutRemove();
  }


  /**
   * Get the warnings generated by the execution of a query.
   * 
   * @return An XQLWarning wrapping the warnings of the underlying result set, or {@code null}
   * @exception XQLException On access exception
   */
  public final XQLWarning getWarnings()
      throws XQLException
  {
    // Null when the connector reports no warnings, and then this method returns null.
    final ResourceWarning warning = m_cciResultSet.getWarnings();
    
    XQLWarning xqlWarning = null;
    
    if(warning!=null)
    {
        xqlWarning = new XQLWarning(warning);
    }
    
    return xqlWarning;
  }

  
  /**
   * Clear all the warnings.
   * 
   * @exception XQLException On access exception
   */
  public final void clearWarnings()
      throws XQLException
  {
    m_cciResultSet.clearWarnings();
  }

  
  /**
   * Get the result meta data.
   *
   * @return The ResultSetMetaData for this ResultSet.
   */
  public final ResultSetMetaData getMetaData()
      throws XQLException
  {
    // Created once per result set
    if(m_xqlResultSetMetaData==null)
    {
    	try
        {
    		// Built from this instance's connector meta data. Later calls on this result set
    		// receive this object.
    		m_xqlResultSetMetaData = new ResultSetMetaDataImpl(m_cciResultSet.getMetaData());
        }
        catch(ResourceException e)
        {
            final XQLException ex = XQLExceptionFactory.generateXQLException(e);

            logException(ex);
            throw ex;
        }
    }
    
    return m_xqlResultSetMetaData;
  }


  /**
   * Process the results in this ResultSet, sending the resulting ContentHandler events from 
   * processing to the ContentHandler.
   *
   * @param contentHandler The ContentHandler to receive events.
   * @exception XQLException if processing fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, a stream was returned
   *  or the user has not called next().
   */
  public final void process( final ContentHandler contentHandler )
      throws XQLException,XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException e = new XQLInvalidOperationException(
                new ClosedResultsetException());
        logException(e);
        throw e;
    }
    if(m_retrievedBinaryStream)
    {
        final XQLException e = new XQLInvalidOperationException(
                new StreamReturnedException());
        logException(e);
        throw e;
    }
    if(m_unmarshaller == null) 
    {
        final XQLException e = new XQLInvalidOperationException(
                new InvalidOperationException());
        logException(e);
        throw e;
    }

    if( contentHandler == null ){
    	throw new IllegalArgumentException( "Error: The parameter 'contentHandler' must not be NULL." );
    }
    
    ResultHandler resultHandler;
    // An XQueryContentHandler gets the XQuery-aware SAX handler; any other ContentHandler gets the
    // plain one.
    if(contentHandler instanceof XQueryContentHandler){
    	resultHandler = new XQuerySAXHandler((XQueryContentHandler)contentHandler);
    }
    else{
    	resultHandler = new SAXHandler(contentHandler);
    }
    
    try
    {
    	// Sends only the current item. The caller moves on with next().
    	m_unmarshaller.processAll(resultHandler);
    }
    catch(com.drabenix.error.TLException e)
    {
        final XQLException ex = new XQLException(e);
        logException(ex);
        throw ex;
    }
    catch(com.drabenix.error.TLRuntimeException e)
    {
        final XQLException ex = new XQLException(e);
        logException(ex);
        throw ex;
    }
    catch(final Exception e)
    {
        final XQLException ex = new XQLException(new UnexpectedErrorException(e));
        logException(ex);
        throw ex;
    }
  }

  
  /**
   * Process the next node in this ResultSet, sending the resulting ContentHandler events from 
   * processing to the ContentHandler.
   *
   * @param contentHandler The ContentHandler to receive events.
   * @return The result of processing the next node.
   * @exception XQLException if processing fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, a stream was returned
   *  or the user has not called next().
   */
  public boolean processNode( final ContentHandler contentHandler )
      throws XQLException,XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException e = new XQLInvalidOperationException(
                new ClosedResultsetException());
        logException(e);
        throw e;
    }
    if(m_retrievedBinaryStream)
    {
        final XQLException e = new XQLInvalidOperationException(
                new StreamReturnedException());
        logException(e);
        throw e;
    }
    if(m_unmarshaller == null) 
    {
        final XQLException e = new XQLInvalidOperationException(
                new InvalidOperationException());
        logException(e);
        throw e;
    }

    if( contentHandler == null ){
        throw new IllegalArgumentException( "Error: The parameter 'contentHandler' must not be NULL." );
    }
    
    ResultHandler resultHandler;
    if(contentHandler instanceof XQueryContentHandler){
        resultHandler = new XQuerySAXHandler((XQueryContentHandler)contentHandler);
    }
    else{
        resultHandler = new SAXHandler(contentHandler);
    }
    
    // The starting value is never returned as is, because the call either assigns it or throws.
    boolean returnValue = true;
    
    try
    {
    	returnValue = m_unmarshaller.processNext(resultHandler);
    }
    catch(com.drabenix.error.TLException e)
    {
        final XQLException ex = new XQLException(e);
        logException(e);
        throw ex;
    }
    catch(com.drabenix.error.TLRuntimeException e)
    {
        final XQLException ex = new XQLException(e);
        logException(ex);
        throw ex;
    }
    catch(final Exception e)
    {
        final XQLException ex = new XQLException(new UnexpectedErrorException(e));
        logException(e);
        throw ex;
    }
    
    return returnValue;
  }

    
  /**
   * Get the result as an int.  Invalid conversions will throw
   * an XQLInvalidTypeException.
   *
   * @return The int value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   * @exception XQLInvalidTypeException if the type is invalid.
   */
  public final int getInt() throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    // Reads and caches the current item as a string, so repeated getters on the same item reuse
    // it.
    processAtomicResult();
    
    int returnValue;
    
    try
    {
        // Example: "42" gives 42, while "3.5", " 42" and "" are all reported as an invalid type.
        returnValue = Integer.parseInt(m_atomicResultValue);
    }
    catch(NumberFormatException e)
    {
        final XQLException ex = new XQLInvalidTypeException(
                new InvalidTypeException());

        logException(ex);
        throw ex;
    }
    
    return returnValue;
  }


  /**
   * Get the result as a float. Invalid conversions will throw
   * an XQLInvalidTypeException.
   *
   * @return The float value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   * @exception XQLInvalidTypeException if the type is invalid.
   */
  public final float getFloat() throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    processAtomicResult();
    
    float returnValue;
    
    try
    {
        // Unlike the integer getters, surrounding whitespace is accepted, and "3.5", "1e3" and
        // "NaN" all parse.
        returnValue = Float.parseFloat(m_atomicResultValue);
    }
    catch(NumberFormatException e)
    {
        final XQLException ex = new XQLInvalidTypeException(
                new InvalidTypeException());

        logException(ex);
        throw ex;
    }
    
    return returnValue;
  }
    
    
  /**
   * Get the result as a double. Invalid conversions will throw
   * an XQLInvalidTypeException.
   *
   * @return The double value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   * @exception XQLInvalidTypeException if the type is invalid.
   */
  public final double getDouble() throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    processAtomicResult();
    
    double returnValue;
    
    try
    {
        // Same rules as getFloat(): "1e3" gives 1000.0.
        returnValue = Double.parseDouble(m_atomicResultValue);
    }
    catch(NumberFormatException e)
    {
        final XQLException ex = new XQLInvalidTypeException(
                new InvalidTypeException());

        logException(ex);
        throw ex;
    }
    
    return returnValue;
  }
    
    
  /**
   * Get the result as a long. Invalid conversions will throw
   * an XQLInvalidTypeException.
   *
   * @return The long value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   * @exception XQLInvalidTypeException if the type is invalid.
   */
  public final long getLong() throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    processAtomicResult();
    
    long returnValue;
    
    try
    {
        // Limited to the long range: "9223372036854775808" is reported as an invalid type.
        returnValue = Long.parseLong(m_atomicResultValue);
    }
    catch(NumberFormatException e)
    {
        final XQLException ex = new XQLInvalidTypeException(
                new InvalidTypeException());

        logException(ex);
        throw ex;
    }
    
    return returnValue;
  }
    
    
  /**
   * Get the result as a short. Invalid conversions will throw
   * an XQLInvalidTypeException.
   *
   * @return The short value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   * @exception XQLInvalidTypeException if the type is invalid.
   */
  public final short getShort() throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    processAtomicResult();
    
    short returnValue;
    
    try
    {
        // The short range is -32768 to 32767, so "40000" is reported as an invalid type.
        returnValue = Short.parseShort(m_atomicResultValue);
    }
    catch(NumberFormatException e)
    {
        final XQLException ex = new XQLInvalidTypeException(
                new InvalidTypeException());

        logException(ex);
        throw ex;
    }
    
    return returnValue;
  }
    
  /**
   * Get the result as a boolean. Invalid conversions will throw
   * an XQLInvalidTypeException.
   *
   * @return The boolean value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   * @exception XQLInvalidTypeException if the type is invalid.
   */
  public final boolean getBoolean() throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    processAtomicResult();
    
    boolean returnValue;
    
    returnValue = Boolean.valueOf(m_atomicResultValue); // If the value is not boolean, false will be returned!
    
    // Only "true" in any case yields true, so a false result stands only when the text is "false"
    // in any case. Example: "TRUE" gives true, "False" gives false, and "1" or "yes" are reported
    // as an invalid type.
    if(!returnValue){
    	if(!m_atomicResultValue.equalsIgnoreCase(Boolean.FALSE.toString()))
    	{
    		final XQLException ex = new XQLInvalidTypeException(new InvalidTypeException());

    		logException(ex);
    		throw ex;
    	}
    }
    
    return returnValue;
  }
    
    
  /**
   * Get the result as a byte. Invalid conversions will throw
   * an XQLInvalidTypeException.
   *
   * @return The byte value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   * @exception XQLInvalidTypeException if the type is invalid.
   */
  public final byte getByte() throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    processAtomicResult();
    
    byte returnValue;
    
    try
    {
        // The byte range is -128 to 127, so "200" is reported as an invalid type.
        returnValue = Byte.parseByte(m_atomicResultValue);
    }
    catch(NumberFormatException e)
    {
        final XQLException ex = new XQLInvalidTypeException(
                new InvalidTypeException());

        logException(ex);
        throw ex;
    }
    
    return returnValue;
  }


  /**
   * Get the result as a String.
   *
   * @return The String value of this result.
   * @exception XQLException if processing the result fails.
   * @exception XQLInvalidOperationException if the ResultSet is closed, getBinaryStream() was called
   *  or the user has not called next().
   */
  public final String getString() throws XQLException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    processAtomicResult();
    
    // Returns the cached text with no conversion.
    return m_atomicResultValue;
  }


  /**
   * Get the result as an InputStream.
   *
   * @return An InputStream over the current result.
   */
  public final InputStream getStream()
      throws XQLException, XQLInvalidOperationException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    // Each call creates a new stream over the shared unmarshaller. Unlike getBinaryStream(), it
    // does not mark the stream as returned, so next() and the other getters stay usable.
    SerializationHandler resultStream = new SerializationHandler(m_unmarshaller);
    
    return resultStream;    
  }


  /**
   * Get the result as an InputStream using the specified encoding.
   *
   * @param charset  A non-null and non-empty string describing the encoding.
   * @return An InputStream using the specified encoding.
   */
  public final InputStream getStream(final String charset)
      throws XQLException, XQLInvalidOperationException, XQLInvalidEncodingException
  {
    if(m_isClosed)
    {
        final XQLException ex = new XQLInvalidOperationException(
            new ClosedResultsetException());

        logException(ex);
        throw ex;
    }
    
    if(m_retrievedBinaryStream)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new StreamReturnedException());

        logException(ex);
        throw ex;
    }
    
    // The charset is checked before the current-item check, so a bad argument is reported even
    // when next() was not called.
    if( charset == null || charset.length() == 0 ){
    	throw new IllegalArgumentException( "Error: The parameter 'charset' " +
                "must not be NULL or empty." );
    }
    
    if(m_unmarshaller == null)
    {
        final XQLException ex = new XQLInvalidOperationException(
                new InvalidOperationException());

        logException(ex);
        throw ex;
    }
    
    SerializationHandler resultStream = new SerializationHandler(m_unmarshaller);
    
    try
    {
    	resultStream.setEncoding( charset );
    }
    catch(UnsupportedEncodingException e)
    {
        final XQLException ex = new XQLInvalidEncodingException(
            new InvalidEncodingException());

        logException(ex);
        throw ex;
    }
    
    return resultStream;    
  }

  
  /**
   * Return a String description of this object.
   */
  public final String toString()
  {
    final StringBuffer desc = new StringBuffer( );
    desc.append( m_className + "[" + "Alive and Kicking." + "]" );
    return desc.toString();    
  }


  /* ***************  Non API methods  ******************* */

  /**
   * Log exception to parent, which logs to its parent.
   */
  final void logException(final Throwable t)
  {
    // Without a parent, the exception is not logged anywhere.
    if(m_xqlStatementParent!=null)
    {
        m_xqlStatementParent.logException(t);
    }
  }

  
  /**
   * Creates the unmarshaller from the connector's binary stream only if none exists. A
   * ResourceException is mapped through XQLExceptionFactory.
   */
  protected final void setUnmarshaller() throws XQLException
  {
    if(m_unmarshaller == null)
    {  	
        try
        {
        	m_unmarshaller = new Unmarshaller(m_cciResultSet.getBinaryStream());
        }
        catch(ResourceException e)
        {
            final XQLException ex = XQLExceptionFactory.generateXQLException(e);

            logException(ex);
            throw ex;
        }    
    }
  }
  
  
  /**
   * Reads the whole current item through a StringHandler once and caches it. Anything other than
   * TLException, runtime exceptions included, is wrapped as UnexpectedErrorException.
   */
  private final void processAtomicResult() throws XQLException
  {
	  if(m_atomicResultValue == null)
	  {
	
	      // Read the current item as a string value
	      try
	      {
	      		StringHandler stringHandler = new StringHandler(m_unmarshaller);
		      
	      		m_unmarshaller.processAll(stringHandler);
		      
	      		m_atomicResultValue = stringHandler.getString();    			  
	      }
	      catch(com.drabenix.error.TLException e)
	      {
	          final XQLException ex = new XQLException(e);
	          logException(ex);
	          throw ex;
	      }    
	      catch(final Exception e)
	      {
	          final XQLException ex = new XQLException(new UnexpectedErrorException(e));
	          logException(ex);
	          throw ex;
	      }
	  }
  }


/**
 * Closes without touching the parent's set of result sets; close() does both.
 */
void closeWithoutRemove() throws XQLException
{
    // Marked closed first, so every later call fails on the closed check even if a step below
    // throws.
    m_isClosed = true;
    
    if(m_unmarshaller != null)
    {
        // A failure closing the unmarshaller is ignored so that the connector result set is still
        // closed. The field then stays set, but the closed flag blocks any use.
        try
        {
        	m_unmarshaller.close();
        	m_unmarshaller = null;
        }
        catch(IOException e)
        {
            //  Cannot do anything about this
        }
    }
    
    m_cciResultSet.close();
    
    // m_retrievedBinaryStream is left as it is, because every method checks the closed flag first.
    m_resultStream = null;
    m_atomicResultValue = null;
  }
}
