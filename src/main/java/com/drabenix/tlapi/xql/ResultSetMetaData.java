package com.drabenix.tlapi.xql;

import java.util.Map;

/**
 * Represents the ResultSet metadata for the XQL ResultSet.
 * Even though XQL does not have "columns" the concept of  
 * MetaData is still useful for the JDBC like model that has been 
 * adopted.
 * <p>ResultSetMetaData is returned by the {@link Statement ResultSet}  
 * like interface.
 * <p>
 * Currently the ResultSetMetaData has the following markup:
 * <H4>Example META-DATA:</H4>
 * <pre>
 * <em>&lt;!ELEMENT ResultSetMetaData (ContentType,QueryOptions+)&gt;<em>
 *	<em>&lt;!ELEMENT ContentType (#PCDATA)&gt;<em>
 *	<em>&lt;!ELEMENT QueryOptions (QueryOption+)&gt;<em>
 *	<em>&lt;!ELEMENT QueryOption (#PCDATA)&gt;<em>
 *	<em>&lt;!ATTLIST QueryOption schemeName CDATA #REQUIRED&gt;<em>
 *	<em>&lt;!ATTLIST QueryOption description CDATA #IMPLIED&gt;<em>
 * </pre>
 */
public interface ResultSetMetaData
{
  /**
   * Provides the MIME type description of the stream
   * within this resultSet.
   * 
   * @return MIME type description of the result stream.
   * @exception XQLException
   */   
   public String getContentType()
     throws XQLException;
   
  /**
   * Provides a List of QueryOption(s) in a map that were 
   * sent along with the statement by the client application
   * @return A Map of QueryOption(s)
   * @exception XQLException
   */
  public Map getQueryOptions()
    throws XQLException;
}
