package com.drabenix.remotetlapi.xql;

import java.io.InputStream;

import org.xml.sax.ContentHandler;

/**
 * Represents the ResultSet. The result set is a JDBC like interface to XQL and cursor based.
 * ResultSet is returned by the following methods of the {@link Statement} like interface.
 *
 * <li> {@link Statement#execute(String)}
 * <li> {@link CallableStatement#execute(String)}
 * <li> {@link CallableStatement#execute(String, InputStream)}
 * <li> {@link CallableStatement#execute(String, InputStream[])}
 *
 * <p>
 * Example:<code><pre>
 * ResultSet rs = connection.createStatement().execute(query);
 * while (rs.next()){
 *   rs.getString();
 * } </pre></code>
 *
 */
public interface ResultSet 
{
  /**
   *
   * Move the cursor of this ResultSet to the next valid node.
   *
   *
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLResultReturnException If error in handling result.
   * @exception XQLXQueryException If error in query.
   * @exception XQLJavaElementException If error with java elements.
   *
   */
  public boolean next ()
    throws XQLException;

  /**
   *
   * Get the current node as an inputStream to java.io.InputStream.
   *
   * @return An java.io.InputStream with the current document content.  If the 
   * current node is a data item or attribute, you will get an error.
   * @exception XQLInvalidOperationException If you get data type other than document node
   * @exception XQLUnknownException If another error is encountered in processing
   */
  public InputStream getBinaryStream ()
    throws XQLException, XQLInvalidOperationException;

  /**
   * Retrieves the document content using the specified encoding.
   *
   * @param encoding Encoding that the INPUT stream will be converted to
   * @return An InputStream in the specified encoding
   * @exception XQLInvalidOperationException If you get data type other than document node
   * @exception XQLUnknownException If another error is encountered in processing
   * @exception XQLInvalidEncodingException If the encoding is not valid for transformation. 
    * @see com.drabenix.io.CharacterStreamTransformer#getSupportedCharacterSet() for a list of supported encodings
   */
  public InputStream getBinaryStream (String encoding)
    throws XQLException, XQLInvalidOperationException, XQLInvalidEncodingException;

  /**
   * This closes the current cursor.
   *
   * @exception XQLException If cursor close has failed
   */
  public void close ()
    throws XQLException;

  /**
   * Returns the warning of the iterator position. The warnings are chained together.
   *
   * @return A XQLWarning object that represents the first warning encountered
   * @exception XQLException If an error occurs
   */
  public XQLWarning getWarnings ()
    throws XQLException;

  /**
   * Clears the warnings. All warnings are cleared.
   *
   * @exception XQLException If any error occurs
   */
  public void clearWarnings ()
    throws XQLException;

  /**
   * Returns the resultset meta data.
   *
   * @return  The resultset meta data
   * @exception XQLException if any error occurss
   */
  public ResultSetMetaData getMetaData ()
    throws XQLException;

  /**
   *
   * Get the current node as a SAX XMLReader and allow
   * the supplied ContentHandler to process the results of
   * a document traversal.
   *
   * @param handler A Content Handler
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLResultReturnException If error in handling result.
   * @exception XQLXQueryException If error in query.
   * @exception XQLTypeException If error in typecasting.
   * @exception XQLJavaElementException If error with java elements.
   *
   */
  public void process (ContentHandler handler)
    throws XQLException, XQLInvalidOperationException;

  /**
   *
   * Get the current node as a SAX XMLReader and allow
   * the supplied ContentHandler to process the results.
   *
   * @param handler A Content Handler
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLResultReturnException If error in handling result.
   * @exception XQLXQueryException If error in query.
   * @exception XQLTypeException If error in typecasting.
   * @exception XQLJavaElementException If error with java elements.
   *
   */
  public boolean processNode (ContentHandler handler)
    throws XQLException, XQLInvalidOperationException;

  /**
   *
   * Converts the current item of the cursor into the int data type.
   *
   * @return Returns an int from the current cursor position.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public int getInt ()
    throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;
  
  /**
   *
   * Converts the current item of the cursor into the float data type.
   *
   * @return Returns a float value for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public float getFloat ()
    throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;
   
  /**
   *
   * Converts the current item of the cursor into the double data type.
   *
   * @return Returns a double value for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public double getDouble ()
    throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;
   
  
  /**
   *
   * Converts the current item of the cursor into the long data type.
   *
   * @return Returns a long value for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public long getLong ()
    throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

  /**
   *
   * Converts the current item of the cursor into the short data type.
   *
   * @return Returns a short value for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public short getShort ()
    throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;
  
  /**
   *
   * Converts the current item of the cursor into the boolean data type.
   *
   * @return Returns a boolean value for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public boolean getBoolean ()
    throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

  /**
   *
   * Converts the current item of the cursor into the byte data type.
   *
   * @return Returns a byte value for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public byte getByte ()
    throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;
  
  /**
   *
   * Converts the current item of the cursor into the String data type.
   *
   * @return Returns a String for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public String getString ()
    throws XQLException, XQLInvalidOperationException;

 /**
   *
   * Converts the current item of the cursor into an InputStream.
   *
   * @return Returns a InputStream for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   *
   * @see #next
   */
  public InputStream getStream ()
    throws XQLException, XQLInvalidOperationException;

  /**
   *
   * Converts the current item of the cursor into an InputStream.
   *
   * @param encoding Encoding that the INPUT stream will be converted to.
   * @return Returns a InputStream for the current cursor.
   * @exception XQLConnectionException If connection is terminated.
   * @exception XQLTypeException If error in typecasting.
   * @see #next
   * @exception XQLInvalidEncodingException If the encoding is not valid for transformation.
    * @see com.drabenix.io.CharacterStreamTransformer#getSupportedCharacterSet() for a list of supported encodings
   */
  public InputStream getStream (String encoding)
    throws XQLException, XQLInvalidOperationException, XQLInvalidEncodingException;
}
