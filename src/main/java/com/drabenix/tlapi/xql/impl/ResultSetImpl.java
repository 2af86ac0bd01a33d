package com.drabenix.tlapi.xql.impl;

import com.drabenix.error.TLException;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.error.xql.ClosedResultsetException;
import com.drabenix.error.xql.InvalidEncodingException;
import com.drabenix.error.xql.InvalidOperationException;
import com.drabenix.error.xql.InvalidTypeException;
import com.drabenix.error.xql.StreamReturnedException;
import com.drabenix.error.xql.UnexpectedErrorException;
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
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.ResultSetMetaData;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLInvalidEncodingException;
import com.drabenix.tlapi.xql.XQLInvalidOperationException;
import com.drabenix.tlapi.xql.XQLInvalidTypeException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

import org.xml.sax.ContentHandler;

/**
 * This class represents a set of results from the execution of a query from a statement.
 * It can be either empty (if no results are returned or available), or it can hold a single
 * atomic value, multiple items, or even multiple sequences of items.
 *
 * <p>Multiple result sets may be associated with a given Statement object.</p>
 *
 * <p><b>Note:</b> This ResultSet is based on the
 * <code>com.drabenix.connector.jca.cci.ResultSet</code> interface.</p>
 *
 * @see StatementImpl
 * @see com.drabenix.tlapi.xql.ResultSet
 * @see com.drabenix.connector.jca.cci.ResultSet
 */
public class ResultSetImpl implements ResultSet {

  // Private members --------------------------------------------------------------------------
  /**********************************************************************************************
   * The fully qualified class name of the <code>ResultSet</code> implementation.
   *********************************************************************************************/
  private static final String m_className = ResultSetImpl.class.getName();

  /**********************************************************************************************
   * The parent statement of this <code>ResultSet</code>.
   *********************************************************************************************/
  private final StatementImpl m_xqlStatementParent;

  /**********************************************************************************************
   * The CCI based result set corresponding to this <code>ResultSet</code>. This object implements
   * the actual behavior of this <code>ResultSet</code> with the back-end resource.
   *********************************************************************************************/
  private final com.drabenix.connector.jca.cci.ResultSet m_cciResultSet;

  /**********************************************************************************************
   * The <code>ResultSet</code>'s metadata object. The metadata associated with this result set.
   *********************************************************************************************/
  private ResultSetMetaData m_xqlResultSetMetaData;

  /**********************************************************************************************
   * The unmarshaller that is used to read the result set's binary stream in order to get values
   * of different type.
   *********************************************************************************************/
  protected Unmarshaller m_unmarshaller;

  /**********************************************************************************************
   * The result set's binary stream. This field is populated when getBinaryStream() or
   * getBinaryStream(String) is called.
   *********************************************************************************************/
  private InputStream m_resultStream;

  /**********************************************************************************************
   * The result set's single atomic value. The getByte(), getBoolean(), getInt(), getFloat(),
   * getDouble(), getLong(), getShort() and getString() methods populate this field. This field
   * is reset by every call to next() and by closing the result set.
   *********************************************************************************************/
  private String m_atomicResultValue;

  /**********************************************************************************************
   * Indicates whether the last call to next() was successful, i.e. still records and/or items
   * to process. This value is <code>true</code> at the first call to next() but becomes
   * <code>false</code> when there are no more records or items or if the first call to next()
   * has failed since the result set was empty.
   *********************************************************************************************/
  private boolean m_previousNextValue;

  /**********************************************************************************************
   * Indicates whether the result set has been closed and can no longer be used. A call to
   * close() closes the result set to free its internal resources. A closed result set cannot
   * be re-opened.
   *********************************************************************************************/
  private boolean m_isClosed;

  /**********************************************************************************************
   * Specifies whether the method getBinaryStream on this result set has been called (at least
   * once). This field is true if a call to this method has already been done, false if not.
   * Once a binary stream has been returned on a result set, calling process(), processNode(),
   * processOutputSequence(), getStream() or the getXXX() methods for atomic values will result
   * in an exception.
   *********************************************************************************************/
  private boolean m_retrievedBinaryStream;

  /**********************************************************************************************
   * The ContentHandler last passed to processNode() and the ResultHandler made for it. The
   * handler holds a start tag until the next event, so it is reused while the same ContentHandler
   * is passed again and dropped when next() moves to the following item.
   *********************************************************************************************/
  private ContentHandler m_nodeContentHandler;
  private ResultHandler m_nodeResultHandler;

  // Constructors -----------------------------------------------------------------------------
  /**********************************************************************************************
   * Constructs a new ResultSet object for the specified statement and CCI based result set.
   *
   * @param statementParent the statement on which the query that produced this result set was
   *                        executed; must not be <code>null</code>.
   * @param cciResultSet the corresponding CCI based <code>ResultSet</code>; must not be
   *                     <code>null</code>.
   *********************************************************************************************/
  ResultSetImpl(StatementImpl statementParent,
                com.drabenix.connector.jca.cci.ResultSet cciResultSet) {
    // The parent is used for detaching in close() and for logging. logException() tolerates a null
    // parent, but close() needs it to be non-null.
    m_xqlStatementParent = statementParent;
    m_cciResultSet = cciResultSet;
    // Starting at true lets the first next() fetch. Once next() has returned false, this flag
    // stays false and the result set never fetches again.
    m_previousNextValue = true;
    m_retrievedBinaryStream = false;
    m_isClosed = false;
  }

  // Interface ResultSet ---------------------------------------------------------------------
  /**********************************************************************************************
   * Indicates whether there is more data to be read. Blocks of data corresponding to the next
   * result item will be fetched during the call to next(). The returned Boolean indicates
   * whether another result item actually exists. If a first call to next() returns
   * <code>false</code> then the result set was empty.
   * If a call to next() returns <code>false</code> then no more items or records are available.
   * Once a binary stream has been retrieved, next() always returns <code>false</code>.
   * Calling <b>next()</b> cancels a previous call to a method <b>getXXX()</b> of this result set.
   *
   * @return Boolean value indicating whether there is more data or not.
   * @throws XQLException If the result set is closed or an error occurs accessing the result set.
   *********************************************************************************************/
  public boolean next()
                    throws XQLException {
    // Here a closed result set is reported as a plain XQLException. The getters and process
    // methods wrap the same cause in XQLInvalidOperationException.
    if (m_isClosed) {
      XQLException e = new XQLException(new ClosedResultsetException());
      logException(e);
      throw e;
    }

    boolean returnValue = false;
    // Nothing is fetched once a binary stream has been handed out or an earlier call reached the
    // end. After the end the unmarshaller is nulled below, and this flag keeps setUnmarshaller()
    // from creating a new one.
    if (m_resultStream == null && m_previousNextValue) {
      // The unmarshaller is created lazily over the CCI binary stream on the first call and reused
      // by later calls.
      setUnmarshaller();
      try {
        returnValue = m_unmarshaller.next();
        m_previousNextValue = returnValue;
      }
      catch (IOException ioe) {
        Throwable cause;
        // An IOException that carries a TLException is unwrapped, so the caller sees the original
        // error. Any other IOException becomes an UnexpectedErrorException.
        if (ioe.getCause() instanceof TLException) {
          cause = (Exception) ioe.getCause();
        }
        else {
          cause = new UnexpectedErrorException(ioe);
        }

        XQLException e = new XQLException(cause);
        logException(e);
        throw e;
      }
    }

    // Dropping the unmarshaller at the end, or in binary stream mode, makes every getXXX(),
    // process and getStream call fail with an invalid-operation error from then on.
    if (!returnValue) {
      m_unmarshaller = null;
    }

    // The cached atomic value is cleared on every call, so the next getXXX() reads the new item
    // instead of returning the previous one.
    m_atomicResultValue = null;
    m_nodeContentHandler = null;

    return returnValue;
  }

  // Data transfer methods ---------------------------------------------------------------------
  /**********************************************************************************************
   * Returns the remaining result content to the application as a stream of bytes. This sets
   * the result set in the binary stream mode. Therefore, no other getXXX() methods can be
   * called after this call. The first call requires a record to have been fetched by next();
   * later calls return the same stream.
   *
   * @return InputStream object containing the binary stream.
   * @throws XQLException If an error occurs accessing the binary stream.
   * @throws XQLInvalidOperationException if the result set is closed or no record has been
   *                                      fetched.
   *********************************************************************************************/
  public final InputStream getBinaryStream()
                                     throws XQLException,
                                            XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    // The first call needs a fetched item. A repeated call passes this check through the flag,
    // even though the unmarshaller has already been released.
    if (m_unmarshaller == null && !m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    // The stream is built only once, and every later call returns that same object. It wraps the
    // unmarshaller, so it continues from the item that next() positioned on.
    if (m_resultStream == null) {
      m_resultStream = new SerializationHandler(m_unmarshaller);
    }

    // The cast holds because m_resultStream is only ever assigned a SerializationHandler.
    // enableAllMode(true) is applied again on every call, including repeats.
    try {
      ((SerializationHandler) m_resultStream).enableAllMode(true);
    }
    catch (IOException ioe) {
      XQLException e = new XQLException(new UnexpectedErrorException(ioe));
      logException(e);
      throw e;
    }

    // Releasing the unmarshaller and setting the flag switches to binary stream mode. From then on
    // next() returns false and every other reader fails with StreamReturnedException.
    m_unmarshaller = null;
    m_retrievedBinaryStream = true;

    return m_resultStream;
  }

  /**********************************************************************************************
   * Returns the result content to the application as a stream in the defined encoding. The
   * getBinaryStream(String) method does basically the same as getBinaryStream(), but the result
   * is returned in the defined encoding. The encoding is only applied if no binary stream has
   * been retrieved before; otherwise the existing stream is returned.
   *
   * @param charset the name of the supported java charset.
   * @return InputStream object containing the binary stream.
   * @throws XQLException If an error occurs accessing the binary stream.
   * @throws XQLInvalidOperationException if the result set is closed or no record has been
   *                                      fetched.
   * @throws XQLInvalidEncodingException if the specified encoding is not supported.
   *********************************************************************************************/
  public final InputStream getBinaryStream(String charset)
                                     throws XQLException,
                                            XQLInvalidOperationException,
                                            XQLInvalidEncodingException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    // The argument check comes after the closed check. A closed result set therefore reports its
    // closed state even when charset is null.
    if (charset == null || charset.length() == 0) {
      throw new IllegalArgumentException("Error: The parameter 'charset' must not be "
        + "NULL or empty.");
    }

    // The encoding is applied only when this call creates the stream. If a stream already exists,
    // charset is checked for emptiness but otherwise ignored, and the existing stream is returned
    // unchanged.
    if (m_resultStream == null) {
      // This reuses the state checks and stream creation of getBinaryStream(), so it throws when
      // no item has been fetched.
      getBinaryStream();

      try {
        ((SerializationHandler) m_resultStream).setEncoding(charset);
      }
      catch (UnsupportedEncodingException uee) {
        XQLException e = new XQLInvalidEncodingException(new InvalidEncodingException());
        logException(e);
        throw e;
      }
    }

    return m_resultStream;
  }

  /**********************************************************************************************
   * Processes the remaining result set delivered by this query and writes it into an output
   * sequence. After the call all remaining items will be consumed.
   *
   * @param outputSequence the document output sequence.
   * @throws XQLException if the result set is in a wrong state or if the content cannot be
   *                      processed.
   *********************************************************************************************/
  public final void processOutputSequence(OutputSequence outputSequence)
                                    throws XQLException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    // A prior successful next() is required. A null unmarshaller also covers the state after the
    // last item has been passed.
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }
    if (outputSequence == null) {
      throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not "
        + "be NULL.");
    }

    // An AnnotatedOutputSequence gets its own handler type; any other OutputSequence gets the
    // plain handler.
    ResultHandler resultHandler;
    if (outputSequence instanceof AnnotatedOutputSequence) {
      resultHandler = new AnnotatedOutputSequenceHandler((AnnotatedOutputSequence) outputSequence);
    }
    else {
      resultHandler = new OutputSequenceHandler(outputSequence);
    }

    // The current item is written first, then the unmarshaller advances and writes each following
    // item until it reports no more. All remaining items therefore land in the one output
    // sequence.
    try {
      m_unmarshaller.processAll(resultHandler);

      while (m_unmarshaller.next()) {
        m_unmarshaller.processAll(resultHandler);
      }
    }
    catch (TLException e) {
      XQLException ex = new XQLException(e);
      logException(ex);
      throw ex;
    }
    catch (TLRuntimeException e) {
      XQLException ex = new XQLException(e);
      logException(ex);
      throw ex;
    }
    catch (Exception e) {
      XQLException ex = new XQLException(new UnexpectedErrorException(e));
      logException(ex);
      throw ex;
    }
  }

  /**********************************************************************************************
   * Releases the current result set. The result set is removed from its parent statement and
   * its internal resources are freed. A closed result set cannot be reopened.
   *
   * @throws XQLException if the closing failed.
   *********************************************************************************************/
  public final void close()
                    throws XQLException {
    // Detaching from the parent comes first, so the parent no longer lists this result set even if
    // closing the CCI result set then throws.
    m_xqlStatementParent.removeResultSetChild(this);
    closeWithoutRemove();
  }

  // Warning methods ---------------------------------------------------------------------------
  /**********************************************************************************************
   * Retrieves the first warning reported by calls on this <code>ResultSet</code> object.
   *
   * @return The first <code>XQLWarning</code> object or <code>null</code> if there are none.
   * @throws XQLException if the underlying JCA layer throws an exception.
   * @see XQLWarning
   *********************************************************************************************/
  public final XQLWarning getWarnings()
                               throws XQLException {
    // Warnings are read straight from the CCI result set, with no closed-state check. The absence
    // of warnings is returned as null, not as an empty warning.
    ResourceWarning warning = m_cciResultSet.getWarnings();
    XQLWarning xqlWarning = null;
    if (warning != null) {
      xqlWarning = new XQLWarning(warning);
    }

    return xqlWarning;
  }

  /**********************************************************************************************
   * Clears the current warning chain.
   *
   * @throws XQLException if the underlying JCA layer throws an exception.
   *********************************************************************************************/
  public final void clearWarnings()
                           throws XQLException {
    m_cciResultSet.clearWarnings();
  }

  // ResultSetMetaData methods -----------------------------------------------------------------
  /**********************************************************************************************
   * Gets the object's ResultSetMetaData object. It contains information about the result set.
   * The metadata object is created on the first call and reused afterwards.
   *
   * @return the object's ResultSetMetaData object.
   * @exception XQLException if the metadata of the result set isn't available.
   *********************************************************************************************/
  public final ResultSetMetaData getMetaData()
                                      throws XQLException {
    // The metadata is created once and cached. If the CCI call throws, the field stays null and
    // the next call tries again. There is no closed check here.
    if (m_xqlResultSetMetaData == null) {
      try {
        m_xqlResultSetMetaData = 
          new ResultSetMetaDataImpl(m_cciResultSet.getMetaData());
      }
      catch (ResourceException re) {
        XQLException e = XQLExceptionFactory.generateXQLException(re);
        logException(e);
        throw e;
      }
    }

    return m_xqlResultSetMetaData;
  }

  // -------------------------------------------------------------------------------------------
  /**********************************************************************************************
   * Processes the current result item with the SAX 2.0 approach. Every node of the item is
   * passed on to the given ContentHandler. If the handler is an
   * <code>XQueryContentHandler</code>, the XQuery specific callbacks are used as well.
   *
   * @param contentHandler the SAX2 content handler.
   * @throws XQLException if the content cannot be processed or if the underlying JCA layer
   *                      throws an exception.
   * @throws XQLInvalidOperationException if the result set is in a wrong state.
   *********************************************************************************************/
  public final void process(ContentHandler contentHandler)
                      throws XQLException,
                             XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }
    if (contentHandler == null) {
      throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not "
        + "be NULL.");
    }

    ResultHandler resultHandler;

    // An XQueryContentHandler gets the XQuery-aware handler; any other ContentHandler is driven
    // through the plain SAX handler.
    if (contentHandler instanceof XQueryContentHandler) {
      resultHandler = new XQuerySAXHandler((XQueryContentHandler) contentHandler);
    }
    else {
      resultHandler = new SAXHandler(contentHandler);
    }

    try {
      // Only the current item is processed. Unlike processOutputSequence(), nothing advances here,
      // so the caller calls next() for the following item.
      m_unmarshaller.processAll(resultHandler);
    }
    catch (TLException e) {
      XQLException ex = new XQLException(e);
      logException(ex);
      throw ex;
    }
    catch (TLRuntimeException e) {
      XQLException ex = new XQLException(e);
      logException(ex);
      throw ex;
    }
    catch (Exception e) {
      XQLException ex = new XQLException(new UnexpectedErrorException(e));
      logException(ex);
      throw ex;
    }
  }

  /**********************************************************************************************
   * Processes the next node of the result set and passes it on to the given ContentHandler.
   *
   * @param contentHandler the content handler.
   * @return the value returned by the unmarshaller for the processed node.
   * @throws XQLException if the content cannot be processed or if the underlying JCA layer
   *                      throws an exception.
   * @throws XQLInvalidOperationException if the result set is in a wrong state.
   *********************************************************************************************/
  public boolean processNode(ContentHandler contentHandler)
                       throws XQLException,
                              XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }
    if (contentHandler == null) {
      throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not "
        + "be NULL.");
    }

    if (contentHandler != m_nodeContentHandler) {
      m_nodeContentHandler = contentHandler;
      if (contentHandler instanceof XQueryContentHandler) {
        m_nodeResultHandler = new XQuerySAXHandler((XQueryContentHandler) contentHandler);
      }
      else {
        m_nodeResultHandler = new SAXHandler(contentHandler);
      }
    }
    ResultHandler resultHandler = m_nodeResultHandler;

    // The default true is always overwritten by processNext() on every path that reaches the
    // return.
    boolean returnValue = true;

    try {
      returnValue = m_unmarshaller.processNext(resultHandler);
    }
    catch (TLException e) {
      XQLException ex = new XQLException(e);
      logException(ex);
      throw ex;
    }
    catch (TLRuntimeException e) {
      XQLException ex = new XQLException(e);
      logException(ex);
      throw ex;
    }
    catch (Exception e) {
      XQLException ex = new XQLException(new UnexpectedErrorException(e));
      logException(ex);
      throw ex;
    }

    return returnValue;
  }

  // Atomic value data get methods ---------------------------------------------------------------
  /**********************************************************************************************
   * Returns the result item at the current position as an integer value.
   *
   * @return Primitive Java integer corresponding to the result item.
   * @throws XQLInvalidTypeException If the value cannot be parsed as an integer.
   * @throws XQLInvalidOperationException If the result set is in a wrong state.
   *********************************************************************************************/
  public final int getInt()
                   throws XQLException,
                          XQLInvalidTypeException,
                          XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    // A prior successful next() is required. After next() returns false the unmarshaller is null
    // and this check fails.
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    int returnValue;
    // The item text is read once and cached, so a second getter on the same item reuses the
    // string. For example, getString() then getInt() on "42" give "42" and 42.
    processAtomicResult();

    try {
      // Integer.parseInt does not trim. "42" parses, but " 42" and "4.2" fail with an invalid-type
      // error, and so does a value beyond the int range such as "3000000000".
      returnValue = Integer.parseInt(m_atomicResultValue);
    }
    catch (NumberFormatException nfe) {
      XQLException e = new XQLInvalidTypeException(new InvalidTypeException());
      logException(e);
      throw e;
    }

    return returnValue;
  }

  /**********************************************************************************************
   * Returns the result item at the current position as a float value.
   *
   * @return A primitive Java float corresponding to the result item.
   * @throws XQLInvalidTypeException if the value cannot be parsed as a float.
   * @throws XQLInvalidOperationException If the result set is in a wrong state.
   *********************************************************************************************/
  public final float getFloat()
                       throws XQLException,
                              XQLInvalidTypeException,
                              XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    float returnValue;
    processAtomicResult();

    try {
      // Float.parseFloat ignores leading and trailing whitespace and accepts forms such as "1e3"
      // and "NaN". Values too large for a float, such as "1e100", become Infinity rather than
      // failing.
      returnValue = Float.parseFloat(m_atomicResultValue);
    }
    catch (NumberFormatException nfe) {
      XQLException e = new XQLInvalidTypeException(new InvalidTypeException());
      logException(e);
      throw e;
    }

    return returnValue;
  }

  /**********************************************************************************************
   * Returns the result item at the current position as a double value.
   *
   * @return A primitive Java double corresponding to the result item.
   * @throws XQLInvalidTypeException if the value cannot be parsed as a double.
   * @throws XQLInvalidOperationException If the result set is in a wrong state.
   *********************************************************************************************/
  public final double getDouble()
                         throws XQLException,
                                XQLInvalidTypeException,
                                XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    double returnValue;
    processAtomicResult();

    try {
      // As in getFloat(), whitespace is trimmed and "NaN" or "Infinity" parse. Only text that is
      // not a Java double literal throws.
      returnValue = Double.parseDouble(m_atomicResultValue);
    }
    catch (NumberFormatException nfe) {
      XQLException e = new XQLInvalidTypeException(new InvalidTypeException());
      logException(e);
      throw e;
    }

    return returnValue;
  }

  /**********************************************************************************************
   * Returns the result item at the current position as a long value.
   *
   * @return the long value of the current result element.
   * @throws XQLInvalidTypeException if the value cannot be parsed as a long.
   * @throws XQLInvalidOperationException if the result set is in a wrong state.
   *********************************************************************************************/
  public final long getLong()
                     throws XQLException,
                            XQLInvalidTypeException,
                            XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    long returnValue;
    processAtomicResult();

    try {
      // The range is checked: "9223372036854775808", one past Long.MAX_VALUE, fails with an
      // invalid-type error.
      returnValue = Long.parseLong(m_atomicResultValue);
    }
    catch (NumberFormatException nfe) {
      XQLException e = new XQLInvalidTypeException(new InvalidTypeException());
      logException(e);
      throw e;
    }

    return returnValue;
  }

  /**********************************************************************************************
   * Returns the result item at the current position as a short integer value.
   *
   * @return The Java primitive short corresponding to the result item.
   * @throws XQLInvalidTypeException if the value cannot be parsed as a short.
   * @throws XQLInvalidOperationException If the result set is in a wrong state.
   *********************************************************************************************/
  public final short getShort()
                       throws XQLException,
                              XQLInvalidTypeException,
                              XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    short returnValue;
    processAtomicResult();

    try {
      // The short range is -32768 to 32767, so "40000" fails with an invalid-type error instead of
      // wrapping around.
      returnValue = Short.parseShort(m_atomicResultValue);
    }
    catch (NumberFormatException nfe) {
      XQLException e = new XQLInvalidTypeException(new InvalidTypeException());
      logException(e);
      throw e;
    }

    return returnValue;
  }

  /**********************************************************************************************
   * Returns the result item at the current position as a boolean value. Only the values "true"
   * and "false" (ignoring case) are accepted.
   *
   * @return the boolean value of the current result element.
   * @throws XQLInvalidTypeException if the value is neither "true" nor "false".
   * @throws XQLInvalidOperationException if the result set is in a wrong state.
   *********************************************************************************************/
  public final boolean getBoolean()
                           throws XQLException,
                                  XQLInvalidTypeException,
                                  XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    boolean returnValue;
    processAtomicResult();
    // Boolean.valueOf gives true only for "true" in any case and false for every other text. The
    // check below separates a real "false" from text that is neither: "TRUE" gives true, "False"
    // gives false, and "yes" or "1" throws.
    returnValue = Boolean.valueOf(m_atomicResultValue).booleanValue();

    if (!returnValue && !m_atomicResultValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
      XQLException e = new XQLInvalidTypeException(new InvalidTypeException());
      logException(e);
      throw e;
    }

    return returnValue;
  }

  /**********************************************************************************************
   * Returns the result item at the current position as a byte value.
   *
   * @return the byte value of the current result value.
   * @throws XQLInvalidTypeException if the value cannot be parsed as a byte.
   * @throws XQLInvalidOperationException if the result set is in a wrong state.
   *********************************************************************************************/
  public final byte getByte()
                     throws XQLException,
                            XQLInvalidTypeException,
                            XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    byte returnValue;
    processAtomicResult();

    try {
      // The byte range is -128 to 127, so "200" fails with an invalid-type error instead of
      // wrapping to -56.
      returnValue = Byte.parseByte(m_atomicResultValue);
    }
    catch (NumberFormatException nfe) {
      XQLException e = new XQLInvalidTypeException(new InvalidTypeException());
      logException(e);
      throw e;
    }

    return returnValue;
  }

  /**********************************************************************************************
   * Returns the result item at the current position as a String object.
   *
   * @return A string corresponding to the result item at the current position.
   * @throws XQLInvalidOperationException If the result set is in a wrong state.
   *********************************************************************************************/
  public final String getString()
                          throws XQLException,
                                 XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    // The cached text is returned as read, with no parsing. Any item text is accepted.
    processAtomicResult();
    return m_atomicResultValue;
  }

  /**********************************************************************************************
   * Returns the current result item as a serialized InputStream object.
   *
   * @return the XML data result item as a InputStream object.
   * @throws XQLInvalidOperationException if the result set is in a wrong state, or if
   *                                      the getBinaryStream has already been called on this result set.
   *********************************************************************************************/
  public final InputStream getStream()
                               throws XQLException,
                                      XQLInvalidOperationException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    // Each call creates a new stream over the shared unmarshaller. It does not enter binary stream
    // mode, so next() and the getters stay usable afterwards.
    SerializationHandler resultStream = new SerializationHandler(m_unmarshaller);

    return resultStream;
  }

  /**********************************************************************************************
   * Returns the current result item as a serialized InputStream object in the given encoding.
   *
   * @param charset the name of the supported java charset.
   * @return the XML data result item as a InputStream object.
   * @throws XQLInvalidOperationException if the result set is in a wrong state, or if
   *                                      the getBinaryStream has already been called on this result set.
   * @throws XQLInvalidEncodingException if the specified encoding corresponds to an encoding not
   *                                     supported in Java.
   *********************************************************************************************/
  public final InputStream getStream(String charset)
                               throws XQLException,
                                      XQLInvalidOperationException,
                                      XQLInvalidEncodingException {
    if (m_isClosed) {
      XQLException e = new XQLInvalidOperationException(new ClosedResultsetException());
      logException(e);
      throw e;
    }
    if (m_retrievedBinaryStream) {
      XQLException e = new XQLInvalidOperationException(new StreamReturnedException());
      logException(e);
      throw e;
    }
    // Here the charset check comes before the unmarshaller check, so a null or empty charset is
    // reported even when no item has been fetched.
    if (charset == null || charset.length() == 0) {
      throw new IllegalArgumentException("Error: The parameter 'charset' must not be "
        + "NULL or empty.");
    }
    if (m_unmarshaller == null) {
      XQLException e = new XQLInvalidOperationException(new InvalidOperationException());
      logException(e);
      throw e;
    }

    // The encoding is set on each new stream. An unsupported name surfaces as
    // XQLInvalidEncodingException, not as UnsupportedEncodingException.
    SerializationHandler resultStream = new SerializationHandler(m_unmarshaller);

    try {
      resultStream.setEncoding(charset);
    }
    catch (UnsupportedEncodingException uee) {
      XQLException e = new XQLInvalidEncodingException(new InvalidEncodingException());
      logException(e);
      throw e;
    }

    return resultStream;
  }

  // ------------------------------ Other public methods ---------------------------------------
  /**********************************************************************************************
   * Returns a description of this object.
   * @return a description of this object.
   *********************************************************************************************/
  public final String toString() {
    StringBuffer desc = new StringBuffer();
    // The text is fixed and does not reflect whether the result set is open, closed or in binary
    // stream mode.
    desc.append(m_className + "[Alive and Kicking.]");
    
    return desc.toString();
  }

  // ------------------------------------ Internal methods -------------------------------------
  /**********************************************************************************************
   * Sets an unmarshaller to this <code>ResultSet</code> if none is set yet.
   *
   * @throws XQLException if there was an error retrieving the result set's content or if the
   *                      underlying JCA layer throws an exception.
   *********************************************************************************************/
  protected final void setUnmarshaller()
                                 throws XQLException {
    // An unmarshaller is created only when none is held, so the CCI binary stream is requested at
    // most once while one exists.
    if (m_unmarshaller == null) {
      try {
        m_unmarshaller = new Unmarshaller(m_cciResultSet.getBinaryStream());
      }
      catch (ResourceException re) {
        XQLException e = XQLExceptionFactory.generateXQLException(re);
        logException(e);
        throw e;
      }
    }
  }

  /**********************************************************************************************
   * Logs the specified exception through the parent <code>Statement</code> object.
   *
   * @param throwable the throwable object.
   *********************************************************************************************/
  final void logException(Throwable throwable) {
    // Without a parent the exception is not logged. The callers still throw it.
    if (m_xqlStatementParent != null) {
      m_xqlStatementParent.logException(throwable);
    }
  }

  // ------------------------------------- Private methods -------------------------------------
  /**********************************************************************************************
   * Reads the current result item's content and accumulates it in a String in order to return
   * a single atomic value. The value is only read once until it is reset.
   *
   * @throws XQLException if there was an error retrieving the result set's content.
   *********************************************************************************************/
  private final void processAtomicResult()
                                  throws XQLException {
    // The cache keeps repeated getXXX() calls on one item consistent without processing it again.
    // next() and closeWithoutRemove() reset it to null so the following item is read fresh.
    if (m_atomicResultValue == null) {
      try {
        StringHandler stringHandler = new StringHandler(m_unmarshaller);
        m_unmarshaller.processAll(stringHandler);
        m_atomicResultValue = stringHandler.getString();
      }
      catch (TLException e) {
        XQLException ex = new XQLException(e);
        logException(ex);
        throw ex;
      }
      catch (Exception e) {
        XQLException ex = new XQLException(new UnexpectedErrorException(e));
        logException(ex);
        throw ex;
      }
    }
  }

  /**********************************************************************************************
   * Closes the result set, i.e. do the actual closing of the result set without removing it
   * from its parent statement's list.
   *
   * @throws XQLException if the closing failed.
   *********************************************************************************************/
  void closeWithoutRemove()
                   throws XQLException {
    // The flag is set first, so every method that checks it rejects further use even if a later
    // closing step throws.
    m_isClosed = true;

    if (m_unmarshaller != null) {
      // A failure while closing the unmarshaller is ignored, so the CCI result set below is still
      // closed.
      try {
        m_unmarshaller.close();
        m_unmarshaller = null;
      }
      catch (IOException ioe) {
        ; // Ignored
      }
    }

    m_cciResultSet.close();
    // Only the reference to the stream handed out by getBinaryStream() is dropped; the stream
    // itself is not closed here.
    m_resultStream = null;
    m_atomicResultValue = null;
  }

} // ResultSetImpl /////////////////////////////////////////////////////////////////////////////
