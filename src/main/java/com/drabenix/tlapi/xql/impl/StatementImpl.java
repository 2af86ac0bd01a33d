package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.EISRecordFactory;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.cci.ResultSetMetaData;
import com.drabenix.error.xql.ClosedStatementException;
import com.drabenix.error.xql.NoResultSetException;
import com.drabenix.error.xql.VariableTypeMismatchException;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLExecuteException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.MessageInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.ResourceWarning;

/**
 * The XML query execution statement to run XQuery or XUpdate statements.
 *
 * One or more XQL statements may be executed sequentially using this
 * Statement. A Statement ID is kept for setting/retrieving
 * variable/query options settings.
 *
 */
public class StatementImpl implements Statement {

    // Used for Sequences
    private static final String SEQUENCE_DELIMITER = "\u0000";
    // Class name of the StatementImpl class.
    private static final String CLASS_NAME = StatementImpl.class.getName();
    // Connection parent
    protected ConnectionImpl m_xqlConnectionParent;
    protected EISInteractionSpec m_functionSpec;
    // Result set.
    private ResultSet m_xqlResultSet; 
    // retrieve flag
    private boolean m_retrieveFlag;
    // Unique statement id.
    protected String m_statementID;
    // ResultSet children
    private final List m_xqlResultSetChildren;
    // CCI Interaction for this statement.
    private Interaction m_cciInteraction;
    // EIS record factory
    protected EISRecordFactory m_recordFactory;
    // Holds the request record for the query plan.
    private RequestRecord.Query m_queryRequestRecord;
    // For retrieving XQL warnings.
    private XQLWarning m_xqlWarnings;
    // CachedResultSet flag
    private boolean m_returnCachedResultSets;
    // Constants
    private static final String ZERO_OR_MORE_INDICATOR = "*";
    private static final String ONE_OR_MORE_INDICATOR = "+";

	/**
	 * Statement
	 * @param connectionParent 
	 * @param cciInteraction 
	 */
	StatementImpl(ConnectionImpl connectionParent, Interaction cciInteraction)
	{
		this(connectionParent, cciInteraction, EISInteractionSpec.QUERY);
	}

	/**
	 * Statement
	 * @param connectionParent 
	 * @param cciInteraction 
	 * @param functionSpec 
	 */
	protected StatementImpl(ConnectionImpl connectionParent,
				Interaction cciInteraction, EISInteractionSpec functionSpec)
	{
		assert(connectionParent != null):"StatementImpl():: connectionParent is null.";
		assert(cciInteraction != null):"StatementImpl():: cciInteraction is null.";
		assert(functionSpec != null):"StatementImpl():: functionSpec is null.";
		m_xqlConnectionParent = connectionParent;
		m_cciInteraction = cciInteraction;
		m_xqlResultSetChildren = new ArrayList();
		m_recordFactory = new EISRecordFactory();
		m_retrieveFlag = false;
		m_statementID = "";
		m_xqlWarnings = null;
		m_returnCachedResultSets = false;	// Default is to return Non-Cached ResultSets.
		m_functionSpec = functionSpec;
	}

    /**
     * Executes an XML query statement and returns the result(s). If there is more
     * than one result, a result sequence is returned.
     *
     * @param statement XQuery statement (must not be NULL)
     * @return ResultSet (never NULL)
     * @exception XQLException Generic XQL Exception (ie, an XQL Exception not listed below)
     * @exception XQLExecuteException  XQL Execution Exception
     */
    public ResultSet execute(String statement)
        throws XQLException
    {
	if (statement == null || statement.length() == 0)
		throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
	return executeInternal(statement, null);
    }

    /**
     * Executes an XML query statement and returns the result(s). If there is more
     * than one result, a result sequence is returned.
     *
     * @param statement XQuery statement
     * @param inputStream Input stream containing an XML document.
     * @return ResultSet (never NULL)
     * @exception XQLException Generic XQL Exception (ie, an XQL Exception not listed below)
     * @exception XQLExecuteException  XQL Execution Exception
     */
    public ResultSet execute(String statement, InputStream inputStream)
        throws XQLException
    {
	if (statement == null || statement.length() == 0)
		throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
        if (inputStream == null)
		throw new IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL.");
        return executeInternal(statement, new InputStream[] {inputStream});
    }

    /**
     * Executes an XML query statement and returns the result(s). If there is more
     * than one result, a result sequence is returned.
     *
     * @param statement XQuery statement
     * @param inputStreams Input streams containing XML documents
     * @return ResultSet (never NULL)
     * @exception XQLException Generic XQL Exception (ie, an XQL Exception not listed below)
     * @exception XQLExecuteException  XQL Execution Exception
     */
    public ResultSet execute(String statement, InputStream[] inputStreams)
        throws XQLException
    {
	if (statement == null || statement.length() == 0)
		throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
	if (inputStreams == null || inputStreams.length == 0)
		throw new IllegalArgumentException("Error: The parameter 'inputStreams' must not be NULL.");
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        return executeInternal(statement, inputStreams);
    }

    /**
     * Executes an XQuery or XUpdate statement that does not generate a result.
     *
     * @param statement XQuery statement
     * @exception XQLException Generic XQL Exception (ie, an XQL Exception not listed below)
     * @exception XQLExecuteException XQL Execution Exception
     */
    public void executeUpdate(String statement)
        throws XQLException
    {
        ResultSet result = null;
        setQueryOption(QueryOption.NO_RESULT, "true");
        try
        {
            result = execute(statement);
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
            setQueryOption(QueryOption.NO_RESULT, "false");
        }
    }

    /**
     * Executes an XQuery or XUpdate statement that does not generate a result.
     *
     * @param statement XQuery statement
     * @param inputStream Input stream containing an XML document
     * @exception XQLException Generic XQL Exception (ie, an XQL Exception not listed below)
     * @exception XQLExecuteException XQL Execution Exception
     */
    public void executeUpdate(String statement, InputStream inputStream)
        throws XQLException
    {
        ResultSet result = null;
        setQueryOption(QueryOption.NO_RESULT, "true");
        try
        {
            result = execute(statement, inputStream);
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
            setQueryOption(QueryOption.NO_RESULT, "false");
        }
    }

    /**       
     * Executes an XQuery or XUpdate statement that does not generate a result.
     *
     * @param statement XQuery statement
     * @param inputStream Input streams containing XML documents
     * @exception XQLException Generic XQL Exception (ie, an XQL Exception not listed below)
     * @exception XQLExecuteException XQL Execution Exception
     */
    public void executeUpdate(String statement, InputStream[] inputStream)
        throws XQLException
    {
        ResultSet result = null;
        setQueryOption(QueryOption.NO_RESULT, "true");
        try
        {
            result = execute(statement, inputStream);
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
            setQueryOption(QueryOption.NO_RESULT, "false");
        }
    }

    /**
     * Call getResultSet() after a call to execute().
     *
     * @return ResultSet (never NULL)
     * @exception XQLException getResultSet method was called without calling execute
     */
    public final ResultSet getResultSet()
        throws XQLException
    {
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        if (m_xqlResultSet == null)
            throw new XQLException(new NoResultSetException());
        m_retrieveFlag = true;
        return m_xqlResultSet;
    }

    /**
     * setQueryOption sets an explicit query option from the QueryOption
     * class.
     */
    public final void setQueryOption(QueryOption queryOption,
        String queryOptionValue)
        throws XQLException
    {
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        RequestRecord.Query query = getQueryRequestRecord();
        query.setQueryOption(queryOption.toString(), queryOptionValue);
    }

    /**
     * Sets a query option not defined in the QueryOption class.
     *
     * @param queryOption query option name
     * @param queryOptionValue query option value
     */
    public final void setQueryOption(String queryOption, String queryOptionValue)
        throws XQLException
    {
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        RequestRecord.Query query = getQueryRequestRecord();
        query.setQueryOption(queryOption, queryOptionValue);
    }

    /**
     * If the boolean is true, do not generate a Result Set for a statement,
     * else generate a Result Set.
     *
     * @param ignoreResult (default false)
     */
    public final void setIgnoreResult(boolean ignoreResult)
        throws XQLException
    {
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        RequestRecord.Query query = getQueryRequestRecord();
        query.setQueryOption(
            "http://www.rainingdata.com/TigerLogic/namespaces,no-result",
            Boolean.valueOf(ignoreResult).toString());
    }

    /**
     * Frees up the resources for the execution statement.
     *
     * @exception XQLException Generic XQL Exception (ie, an XQL Exception not listed below)
     */
    public final void close()
        throws XQLException
    {
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
	XQLException ex;
        try
        {
            m_xqlConnectionParent.removeStatementChild(this);
	    closeWithoutRemove();
	    return;
        }
        catch (ResourceException rE)
        {
            ex = XQLExceptionFactory.generateXQLException(rE);
        }
	logException(ex);
	throw ex;
    }

    /**
     * getWarnings
     *
     * @return XQLWarning, NULL if no warning exists
     * @exception XQLException 
     */
    public final XQLWarning getWarnings()
        throws XQLException
    {
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        return m_xqlWarnings;
    }

    /**
     * Clears all warnings from the Statement.
     * Note: After clearing the warning chain, the getWarnings method will
     * return null until a new warning is reported for this Statement.
     * @exception XQLException
     */
    public final void clearWarnings()
        throws XQLException
    {
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        m_xqlWarnings = null;
    }

    /**
     * toString
     *
     * @return String
     */
    public final String toString()
    {
        return new StringBuffer(CLASS_NAME).
            append("[statement id: ").append(m_statementID).append("]").
			toString();
    }

    /**
     * Runs the request record through the CCI interaction and wraps the
     * returned CCI result set.
     */
    protected final ResultSet executeHandler(InteractionSpec interactionSpec,
        RequestRecord mappedInputRecord)
        throws XQLException
    {
        clearWarnings();

        // Close the previous ResultSet only if it was never retrieved.
        if (!m_retrieveFlag && (m_xqlResultSet != null))
        {
            m_xqlResultSet.close();
            m_xqlResultSet = null;
        }
        else
        {
            m_retrieveFlag = false;
        }

        com.drabenix.connector.jca.cci.ResultSet cciResultSet = null;
        if (m_statementID.length() != 0)
        {
            ((RequestRecord.Query) mappedInputRecord).setStatementID(m_statementID);
        }
        try
        {
            // Execute the transaction
            ResponseRecord mappedOutputRecord = (ResponseRecord) m_cciInteraction.execute(
                    interactionSpec, mappedInputRecord);

            // Obtain CCI Result Set 
            cciResultSet = mappedOutputRecord.getResultSet();
            cciResultSet.addWarning(m_cciInteraction.getWarnings());

            if (m_returnCachedResultSets)
                m_xqlResultSet = new CachedResultSet(this, cciResultSet); 
            else
                m_xqlResultSet = new ResultSetImpl(this, cciResultSet); 
            addResultSetChild(m_xqlResultSet);

            MessageInputStream inputStream = (MessageInputStream) cciResultSet.getBinaryStream();
            inputStream.isByteAvailable();

            ResultSetMetaData metaData = cciResultSet.getMetaData();

            // Get the query id if it exists.
            String statementID = metaData.getStatementID();
            if (statementID != null && statementID.length() != 0)
            {
                m_statementID = statementID;
            }
        }
        catch (IOException ioE)
        {
            m_xqlResultSet = null;
            XQLExecuteException eex = new XQLExecuteException(ioE); 
            throw eex;
        }
        catch (ResourceException rE)
        {
            m_xqlResultSet = null;
            XQLException ex = XQLExceptionFactory.generateXQLException(rE);
            logException(ex);
            throw ex;
        }
        finally
        {
            if (cciResultSet != null)
            {
                setWarnings(cciResultSet.getWarnings());
            }
        }

        m_retrieveFlag = true;
        return m_xqlResultSet;
    }

    public void setVariable(String qname, String qnameType, Object value)
        throws XQLException
    {
	if (qname == null || qname.length() == 0)
		throw new IllegalArgumentException("Error: The parameter 'qname' must not be NULL or empty.");
	if (qnameType == null || qnameType.length() == 0)
		throw new IllegalArgumentException("Error: The parameter 'qnameType' must not be NULL or empty.");
	if (m_xqlConnectionParent == null)
		throw new XQLException(new ClosedStatementException());
        // A null value implies an unbound variable.
        getQueryRequestRecord().setVariable(qname, qnameType, value==null?null:value.toString());
    }
  
	/**
	 * getVariableValue returns the variable value if it exists and null otherwise
	 * @param qname 
	 * @return String
	 */
    protected final String getVariableValue(String qname)
    {
        RequestRecord.Query query = getQueryRequestRecord();
        String value = query.getVariableValue(qname);
        return(value);
    }

	/**
	 * getVariableType returns the variable type if it exists and null otherwise
	 * @param qname 
	 * @return String
	 */
    protected final String getVariableType(String qname)
    {
        RequestRecord.Query query = getQueryRequestRecord();
        String type = query.getVariableType(qname);
        return(type);
    }
  
    public void clearVariables()
    {
        getQueryRequestRecord().clearVariables();
    }

	/**
	 * Registers a result set created by this statement.
	 * @param resultSetChild 
	 */
	private final void addResultSetChild(ResultSet resultSetChild)
	{
		m_xqlResultSetChildren.add(resultSetChild);
	}

	/**
	 * Called to notify the statement that the result set has closed itself.
	 * @param resultSetChild 
	 */
	final void removeResultSetChild(ResultSet resultSetChild)
	{
            try
            {
		m_xqlResultSetChildren.remove(resultSetChild);
	    }
	    catch (Exception e)
	    {
		logException(e);
	    }
	}
  
	/**
	 * Connection will call this method to notify the statement that
	 * the connection parent has closed the statement. Therefore,
	 * do not have to notify the parent that this statement has closed
	 * itself.
	 */
	final void closeWithoutRemove()
	    throws XQLException
	{
            try {
                m_cciInteraction.close();
            }
            catch (ResourceException rE)
            {
                XQLException ex = XQLExceptionFactory.generateXQLException(rE);
		logException(ex);
                throw ex;
            }
	    finally
	    {
                Iterator resultSetChildren = m_xqlResultSetChildren.iterator();
                while (resultSetChildren.hasNext())
                {
		    try
                    {
                        ResultSetImpl resultSet = (ResultSetImpl) resultSetChildren.next();
		        resultSet.closeWithoutRemove();
		    }
		    catch (Exception e)
		    {
		        logException(e);
		    }
		    finally
		    {
		        resultSetChildren.remove();
		    }
	        }
                // Cleanup
                m_cciInteraction = null;
                m_xqlResultSet = null;
                m_xqlConnectionParent = null;
                m_functionSpec = null;
            }
	}

    /**
     * getQueryRequestRecord
     */
    protected final RequestRecord.Query getQueryRequestRecord()
    {
        RequestRecord.Query query; 
        if (m_queryRequestRecord == null)
        {
            m_queryRequestRecord = query = m_recordFactory.
                createQueryRequestRecord(null, null);
        }
        else
        {
            query = m_queryRequestRecord;
        }
        return query;
    }

	/**
	 * 
	 * @param statement 
	 * @param inputStreams 
	 * @return ResultSet
	 * @exception XQLException 
	 */
    protected ResultSet executeInternal(String statement, InputStream[] inputStreams)
	    throws XQLException
	{
	if (m_xqlConnectionParent == null)
			throw new XQLException(new ClosedStatementException());
        RequestRecord.Query requestRecord = getQueryRequestRecord();
        requestRecord.setData(inputStreams);
	try
	{
		m_xqlConnectionParent.startTransaction();
	}
	catch (ResourceException rE)
	{
		XQLException ex = new XQLException(rE);
		logException(ex);
		throw ex;
	}
        requestRecord.setSessionID(m_xqlConnectionParent.getSessionID());
        requestRecord.setStatement(statement);
        requestRecord.put("cci", Boolean.TRUE);   
        requestRecord.put("auto-commit", m_xqlConnectionParent.getAutoCommit());
        requestRecord.put("tx-isolation",
            ConnectionImpl.TRANSACTION_ISOLATION_LEVELS[
                m_xqlConnectionParent.getTransactionIsolation()]);
        return executeHandler(m_functionSpec, requestRecord);
    }

	/**
	 * setWarnings
	 * @param warning 
	 */
	private final void setWarnings(ResourceWarning warning)
	{
	    m_xqlWarnings = (warning==null)?null:new XQLWarning(warning);
	}

	/**
	 * Indicates if the ResultSet should be cached.
	 */
	public void setCachedResultSets(boolean value)
	{
		m_returnCachedResultSets = value;
	}

	/**
	 * areResultSetsCached
	 * @return boolean
	 */
	public boolean areResultSetsCached()
	{
		return m_returnCachedResultSets; 
	}

	// Overloaded setters
	/**
	 * setIntVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setIntVariable(String qname, int value)
	    throws XQLException
	{
	    setVariable(qname, "xs:int", new Integer(value));
	}

	/**
	 * setFloatVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setFloatVariable(String qname, float value) 
	    throws XQLException
	{
	    setVariable(qname, "xs:float", new Float(value));
	}

	/**
	 * setDoubleVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setDoubleVariable(String qname, double value) 
	    throws XQLException
	{
	    setVariable(qname, "xs:double", new Double(value));
	}

	/**
	 * setLongVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setLongVariable(String qname, long value) 
	    throws XQLException
	{
	    setVariable(qname, "xs:long", new Long(value));
	}

	/**
	 * setShortVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setShortVariable(String qname, short value) 
	    throws XQLException
	{
	    setVariable(qname, "xs:short", new Short(value));
	}

	/**
	 * setBooleanVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setBooleanVariable(String qname, boolean value) 
	    throws XQLException
	{
	    setVariable(qname, "xs:boolean", new Boolean(value));
	}

	/**
	 * setByteVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setByteVariable(String qname, byte value) 
	    throws XQLException
	{
	    setVariable(qname, "xs:byte", new Byte(value));
	}

	/**
	 * setStringVariable
	 * @param qname 
	 * @param value 
	 */
	public final void setStringVariable(String qname, String value) 
	    throws XQLException
	{
	    setVariable(qname, "xs:string", value);
	}


	//==========================================================================
	//  Methods for setting sequences
	//==========================================================================

	/**
	 * Adds a value to a sequence variable, appending it to any existing value.
	 * @param qname 
	 * @param qnameType 
	 * @param value 
	 */
	public final void addVariable(String qname, String qnameType, Object value) 
	    throws XQLException
	{
	    if (qname == null || qname.length() == 0)
	        throw new IllegalArgumentException("Error: The parameter 'qname' must not be NULL or empty.");
	    if (qnameType == null || qnameType.length() == 0)
	        throw new IllegalArgumentException("Error: The parameter 'qnameType' must not be NULL or empty.");

	    // The multiplicity must indicate zero or more or one or more.
	    if (!qnameType.endsWith(ZERO_OR_MORE_INDICATOR) &&
	        !qnameType.endsWith(ONE_OR_MORE_INDICATOR))
	        throw new IllegalArgumentException("Error: The qnameType must indicate 'zero or more' or " +
	            "'one or more' multiplicity. Use set methods for singly bound variables.");

	    if (value == null)
		    throw new IllegalArgumentException("Error: The parameter 'value' must not be NULL. Unable to " +
		        "add a NULL to a sequence");

		// Check the connection state
	    if (m_xqlConnectionParent == null)
	        throw new XQLException(new ClosedStatementException());

		// check whether the request variable was previously added 
		String existingType = getVariableType(qname);

		if (existingType != null)
		{
		    if (!qnameType.startsWith(existingType))
			{
		        VariableTypeMismatchException vtme = new VariableTypeMismatchException();
		        vtme.setArguments(qnameType, existingType);
		        XQLException ex = new XQLException(vtme);
		        logException(ex);
		        throw ex;
			}
			// else-- since it is not being overwritten
			// the existing value should be retrieved and the sequence should be appended 
			String existingValue = getVariableValue(qname);
			UnsyncStringBuffer buffer = new UnsyncStringBuffer(existingValue); 
			buffer.append(SEQUENCE_DELIMITER);
			buffer.append(value);
			value = buffer.toString();
		}
		// set the new variable value
		setVariable(qname,qnameType,value);
	}

	/**
	 * addIntVariable
	 * @param qname 
	 * @param value 
	 */
	public final void addIntVariable(String qname, int value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:int"+ZERO_OR_MORE_INDICATOR,Integer.toString(value));
	}

	/**
	 * addFloatVariable
	 * @param qname 
	 * @param value 
	 */
	public final void addFloatVariable(String qname, float value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:float"+ZERO_OR_MORE_INDICATOR,Float.toString(value));
	}

	/**
	 * addDoubleVariable
	 * 
	 * @param qname
	 * @param value
	 */
	public final void addDoubleVariable(String qname, double value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:double"+ZERO_OR_MORE_INDICATOR,Double.toString(value));
	}

	/**
	 * addLongVariable
	 * @param qname 
	 * @param value 
	 */
	public final void addLongVariable(String qname, long value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:long"+ZERO_OR_MORE_INDICATOR,Long.toString(value));
	}

	/**
	 * addShortVariable
	 * @param qname 
	 * @param value 
	 */
	public final void addShortVariable(String qname, short value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:short"+ZERO_OR_MORE_INDICATOR,Short.toString(value));
	}

	/**
	 * addBooleanVariable
	 * @param qname 
	 * @param value 
	 */
	public final void addBooleanVariable(String qname, boolean value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:boolean"+ZERO_OR_MORE_INDICATOR,Boolean.toString(value));
	}

	/**
	 * addByteVariable
	 * @param qname 
	 * @param value 
	 */
	public final void addByteVariable(String qname, byte value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:byte"+ZERO_OR_MORE_INDICATOR,Byte.toString(value));
	}

	/**
	 * addStringVariable
	 * @param qname 
	 * @param value 
	 */
	public final void addStringVariable(String qname, String value) 
	    throws XQLException
	{
		// add the new variable value
		addVariable(qname,"xs:string"+ZERO_OR_MORE_INDICATOR,value);
	}

	/**
	 * Logs exceptions through the connection parent, if any.
	 */
	final void logException(Throwable t)
	{
	    if (m_xqlConnectionParent != null)
	        m_xqlConnectionParent.logException(t);
	}
}
