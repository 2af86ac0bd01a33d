package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.remotetlapi.xql.ResultSetMetaData;
import com.drabenix.remotetlapi.xql.XQLException;

import java.util.Map;

/**
 * <p>Implementation of {@link ResultSetMetaData} backed by the connector's result set meta data.</p>
 *   
 */
public final class ResultSetMetaDataImpl implements ResultSetMetaData {


	/**
	 * Holds the name of this class.
	 */
	private static final String m_className = 
		ResultSetMetaDataImpl.class.getName();
	
	
	/**
	 * Every call delegates to this, and both getters pass on the connector's value as is, null
	 * included.
	 */
	private final com.drabenix.remoteconnector.jca.cci.ResultSetMetaData m_cciResultSetMetaData;


	/**
	 * Creates a new instance of ResultSetMetaDataImpl.
	 *
     * @param cciResultSetMetaData the connector meta data to wrap.
	 */
	public ResultSetMetaDataImpl(com.drabenix.remoteconnector.jca.cci.ResultSetMetaData cciResultSetMetaData)
	{
		m_cciResultSetMetaData = cciResultSetMetaData;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContentType() throws XQLException
	{
		final String metaDataType = m_cciResultSetMetaData.getContentType();
		
		return metaDataType;
	}

	/**
	 * {@inheritDoc}
	 */
    public Map getQueryOptions()
        throws com.drabenix.remotetlapi.xql.XQLException
    {
    	// The connector's map is returned directly, without being copied or wrapped here.
    	final Map queryOptions = m_cciResultSetMetaData.getQueryOptions();
    	
        return queryOptions;
    }

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
    	final StringBuffer desc = new StringBuffer();
    	// Embeds the connector meta data's own toString().
    	desc.append( m_className + "[ " + m_cciResultSetMetaData + " ]" );
    	return desc.toString();
	}


}
