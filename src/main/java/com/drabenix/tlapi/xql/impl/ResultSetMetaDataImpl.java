package com.drabenix.tlapi.xql.impl;

import com.drabenix.tlapi.xql.ResultSetMetaData;
import com.drabenix.tlapi.xql.XQLException;

import java.util.Map;

/**
 * This class represents the metadata corresponding to the result set of an executed query.
 * It is retrieved through the <code>getMetaData</code> method of the parent result set.
 * 
 * <p>Metadata includes information about the query result such as the Content-Type or the 
 * query options.</p>
 * 
 * @see ResultSetImpl
 */
public final class ResultSetMetaDataImpl implements ResultSetMetaData {

  // Private members --------------------------------------------------------------------------
  /**********************************************************************************************
   * The fully qualified class name of the <code>ResultSetMetaData</code> implementation.
   *********************************************************************************************/
  private static final String m_className = ResultSetMetaDataImpl.class.getName();

  /**********************************************************************************************
   * The CCI metadata object representing the metadata corresponding to the result set.
   * This object implements the actual behavior of this <code>ResultSetMetaData</code> with
   * the back-end resource.
   *********************************************************************************************/
  private final com.drabenix.connector.jca.cci.ResultSetMetaData m_cciResultSetMetaData;

  // Constructors -----------------------------------------------------------------------------
  /**********************************************************************************************
   * Constructs a new ResultSetMetaData object wrapping the given CCI based metadata.
   *
   * @param cciResultSetMetaData the CCI metadata object associated to this
   *                             <code>ResultSetMetaData</code>; must not be <code>null</code>.
   *********************************************************************************************/
  public ResultSetMetaDataImpl(com.drabenix.connector.jca.cci.ResultSetMetaData cciResultSetMetaData) {
    // The CCI metadata is held as given, and every getter delegates to it on each call with
    // nothing cached.
    m_cciResultSetMetaData = cciResultSetMetaData;
  }

  // Interface ResultSetMetaData --------------------------------------------------------------
  /**********************************************************************************************
   * Provides the value of the Content-Type of the result.
   *
   * @return A String with the value of the Content-Type.
   * @throws XQLException if the metadata cannot be accessed.
   *********************************************************************************************/
  public String getContentType()
                         throws XQLException {
    // The value is passed through unchanged, null included, with no conversion.
    String metaDataType = m_cciResultSetMetaData.getContentType();

    return metaDataType;
  }
  
  /**********************************************************************************************
   * Returns a Map object containing the query options of the statement that produced the
   * result.
   *
   * @return a Map from option names to option values.
   * @throws XQLException if the metadata cannot be accessed.
   *********************************************************************************************/
  public Map getQueryOptions()
                      throws XQLException {
    // The map comes straight from the CCI metadata object; this class makes no copy of it.
    Map queryOptions = m_cciResultSetMetaData.getQueryOptions();

    return queryOptions;
  }

  // Other methods -----------------------------------------------------------------------------
  /**********************************************************************************************
   * Returns a description of this object.
   *
   * @return a description of this object.
   *********************************************************************************************/
  public String toString() {
    StringBuffer desc = new StringBuffer();
    // The CCI object's own toString() fills the brackets; a null CCI object prints as "null".
    desc.append(m_className + "[ " + m_cciResultSetMetaData + " ]");

    return desc.toString();
  }

} // ResultSetMetaDataImpl ///////////////////////////////////////////////////////////////////////////
