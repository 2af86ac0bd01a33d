package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remoteconnector.jca.cci.EISRecordFactory;
import com.drabenix.remoteconnector.jca.cci.RequestRecord;
import com.drabenix.remoteconnector.jca.cci.ResponseRecord;
import com.drabenix.remoteconnector.jca.cci.ResultSetMetaData;
import com.drabenix.remotetlapi.xql.QueryOption;
import com.drabenix.remotetlapi.xql.ResultSet;
import com.drabenix.remotetlapi.xql.Statement;
import com.drabenix.remotetlapi.xql.XQLException;
import com.drabenix.remotetlapi.xql.XQLExecuteException;
import com.drabenix.remotetlapi.xql.XQLWarning;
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
  * The Statement implementation. Also functions as the base class for 
  * specialized statements. <p> 
  *
  * Standard (final) methods that do not use the javax.resource.cci classes will raise an 
  * error if {@link #close} has already been called. <p>
  */ 

public class StatementImpl implements Statement {
	//-----------------------------------------------------------------------------
	// Constants 
	//-----------------------------------------------------------------------------
	/** 
	  * The string delimiter used to separate sequence values.
	  */ 
	private static final String SEQUENCE_DELIMITER = "\0"; 
	/** 
	  * For debug. The name of the class. 
	  */ 
	private static final String CLASS_NAME = StatementImpl.class.getName(); 
	/** 
	  * The parent {@link ConnectionImpl}. 
	  */ 
	protected ConnectionImpl m_xqlConnectionParent; 
	/** 
	  * The interaction spec.  
	  */
	protected EISInteractionSpec m_functionSpec; 
	/** 
	  * The cached result set. 
	  */ 
	private ResultSet m_xqlResultSet; 
	/** 
	  * A flag to specify if {@link #m_xqlResultSet} has been handed out to the 
	  * client. If not, the result set will be closed prior to calling 
	  * {@link #executeHandler}.  
	  */ 
	private boolean m_retrieveFlag; 
	/** 
	  * The statement id.
	  */ 
	protected String m_statementID; 
	/** 
	  * The child result sets.
	  */ 
	private final List m_xqlResultSetChildren; 
	/** 
	  * The basic client wrapper for the interaction. 
	  */ 
	private Interaction m_cciInteraction;  	
	/** 
	  * An {@link EISRecordFactory} used to create  
	  * {@link RequestRecord}(s) and {@link ResponseRecord}(s). 
	  */ 
	protected EISRecordFactory m_recordFactory; 
	/** 
	  * A pre-created re-usable {@link RequestRecord.Query} object. 
	  */ 
	private RequestRecord.Query m_queryRequestRecord; 
	/** 
	  * Any generated XQLWarning(s). 
	  */ 
	private XQLWarning m_xqlWarnings; 
	/** 
	  * If set, a {@link CachedResultSet} instead of a {@link ResultSetImpl} is 
	  * returned from query executions. 
	  */ 
	private boolean m_returnCachedResultSets;  
	/** 
	  * An error message. 
	  */ 
	private static final String STATEMENT_CLOSED = "Error: The statement has been closed."; 
	/** 
	  * The type indicator for 'zero or more'. 
	  */ 
	private static final String ZERO_OR_MORE_INDICATOR = "*"; 
	/** 
	  * The type indicator for 'at least one'. 
	  */ 
	private static final String ONE_OR_MORE_INDICATOR = "+"; 
	//-----------------------------------------------------------------------------
	// Constructors 
	//-----------------------------------------------------------------------------
	/** 
	  * Create a new wrapper. 
	  *
	  * @param connectionParent	the parent connection
	  * @param cciInteraction		the cci interaction
	  */ 
	StatementImpl(ConnectionImpl connectionParent, Interaction cciInteraction) {
		// Plain statements run with the QUERY spec. Subclasses pass their own spec through the
		// protected constructor.
		this(connectionParent, cciInteraction, EISInteractionSpec.QUERY); 
	}
	/** 
	  * Create a new wrapper.  <p>
	  *
	  * @param connectionParent	the parent connection
	  * @param cciInteraction		the cci interaction
	  * @param functionSpec			A reference to the {@link EISInteractionSpec} to use for the execution 
	  * (e.g. {@link EISInteractionSpec#QUERY}) 
	  */ 
	protected StatementImpl(ConnectionImpl connectionParent, Interaction cciInteraction, EISInteractionSpec functionSpec) {
		// These checks run only when assertions are enabled. Otherwise null arguments are stored
		// as given.
		assert connectionParent != null : "StatementImpl():: connectionParent is null.";
		assert cciInteraction != null : "StatementImpl():: cciInteraction is null.";
		assert functionSpec != null : "StatementImpl():: functionSpec is null.";
		m_xqlConnectionParent = connectionParent; 
		m_cciInteraction = cciInteraction; 
		m_xqlResultSetChildren = new ArrayList(); 
		m_recordFactory = new EISRecordFactory(); 
		m_retrieveFlag = false; 
		// An empty ID means no execution has returned one yet. executeHandler sends an ID only
		// when it is non-empty.
		m_statementID = ""; 
		m_xqlWarnings = null; 
		m_returnCachedResultSets = false; 
		m_functionSpec = functionSpec; 		
	}
	//-----------------------------------------------------------------------------
	// Public Operations 
	//-----------------------------------------------------------------------------
	/**
	  * Get a string representation of this Statement object 
	  *
	  * @return	the object
	  */
	public final String toString(){
		StringBuffer buf = 
			new StringBuffer(CLASS_NAME); 
		buf.append("[statement id: ");
		// The ID is empty until an execution returns one.
		buf.append(m_statementID); 
		buf.append("]"); 
		return(buf.toString()); 
	}
	// -----------------------------------------------------------------------------
	// Java XQuery Base Class Methods 
	// -----------------------------------------------------------------------------
	/** 
	  * Executes a query. <p> 
	  *
	  * If a previous ResultSet was never retrieved, it is closed. <p>
	  *
	  * @param statement			A query in XQJ syntax 
	  *
	  * @return						the result set
	  * 
	  * @throws IllegalArgumentException	If <var>statement</var> is NULL or empty.
	  * @throws XQLException			If the statement handler could not be obtained, 
	  * a parsing error occurs, or the query could not be executed. 
	  */ 
	public ResultSet execute(String statement) throws XQLException {
		// Check arguments 
		if (statement == null || statement.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");				// RETURN
		}
		// A null stream array means the query has no external stream data.
		return(executeInternal(statement, null)); 
	}
	/** 
	  * Executes a query with an external variable specified as an {@link InputStream}. 
	  * <p> 
	  *
	  * If a previous ResultSet was never retrieved, it is closed. <p>
	  *
	  * @param statement			A query in XQJ syntax 
	  * @param inputStream		the {@link InputStream} of data. 
	  *
	  * @return						the result set 
	  * 
	  * @throws IllegalArgumentException	If <var>statement</var> is NULL or empty or <var>inputStream</var> is NULL. 
	  * @throws XQLException			If the statement handler could not be obtained, 
	  * a parsing error occurs, or the query could not be executed.  
	  */ 
	public ResultSet execute(String statement, InputStream inputStream) throws XQLException {
		// Check arguments 
		if (statement == null || statement.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");   // RETURN
		}
		if (inputStream == null) {
			throw new IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL.");         // RETURN
		}
		return(executeInternal(statement, new InputStream[] {inputStream} )); 
	}
	/** 
	  * Executes a query with external variables specified as an {@link InputStream} array. 
	  * <p> 
	  *
	  * If a previous ResultSet was never retrieved, it is closed. <p>
	  *
	  * @param statement			A query in XQJ syntax
	  * @param inputStreams		the {@link InputStream} data array.
	  * 
	  * @return						the result set 
	  * 
	  * @throws IllegalArgumentException	If <var>statement</var> is NULL or empty or <var>inputStreams</var> is NULL or of 0 length.
	  * @throws XQLException			If the statement handler could not be obtained,
	  * a parsing error occurs, or the query could not be executed.   
	  */ 
	public ResultSet execute(String statement, InputStream[] inputStreams) throws XQLException {
		// Check arguments 
		if (statement == null || statement.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");	// RETURN		
		}
		// An empty array is rejected as well as null.
		if (inputStreams == null || inputStreams.length == 0) {
			throw new IllegalArgumentException("Error: The parameter 'inputStreams' must not be NULL.");	// RETURN	
		}
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		return(executeInternal(statement, inputStreams)); 
	}
	/** 
	  * Executes an Update. <p> 
	  *
	  * If the query returns any results, they are closed. The 
	  * {@link QueryOption#NO_RESULT} value is temporarily set to 'true' and reset to 'false' after the 
	  * execution. <p>
	  * 
	  */ 
	public void executeUpdate(String statement) throws XQLException	{
		// NO_RESULT is set on the shared request record, so it has to be reset afterwards or it
		// would stay in effect for later executions. The reset always writes "false", discarding
		// any value set before this call. On a closed statement this line throws before anything
		// runs.
		setQueryOption(QueryOption.NO_RESULT, "true"); 
		ResultSet result = null; 
		try {
			result = execute(statement); 
		}
		finally {
			// The result is null when execute threw; in that case only the option reset runs.
			if (result != null) {
				// Close the rs
				result.close(); 
			}
			// Reset the option 
			setQueryOption(QueryOption.NO_RESULT, "false"); 
		}
	}
	/** 
	  * Executes an Update. <p> 
	  *
	  * If the query returns any results, they are closed. The 
	  * {@link QueryOption#NO_RESULT} value is temporarily set to 'true' and reset to 'false' after the 
	  * execution. <p>
	  * 
	  */ 
	public void executeUpdate(String statement, InputStream inputStream) throws XQLException {
		// Same pattern as the single-argument form: the option is reset in finally whether or not
		// execution succeeds.
		setQueryOption(QueryOption.NO_RESULT, "true"); 
		ResultSet result = null; 
		try {
			result = execute(statement, inputStream); 
		}
		finally {
			if (result != null) {
				// Close the rs
				result.close(); 
			}
			// Reset the option 
			setQueryOption(QueryOption.NO_RESULT, "false"); 
		}
	}
	/** 
	  * Executes an Update. <p> 
	  *
	  * If the query returns any results, they are closed. The 
	  * {@link QueryOption#NO_RESULT} value is temporarily set to 'true' and reset to 'false' after the 
	  * execution. <p>
	  * 
	  */ 
	public void executeUpdate(String statement, InputStream[] inputStream) throws XQLException {
		// Same pattern as the single-argument form: the option is reset in finally whether or not
		// execution succeeds.
		setQueryOption(QueryOption.NO_RESULT, "true"); 
		ResultSet result = null; 
		try {
			result = execute(statement, inputStream); 
		}
		finally {
			if (result != null) {
				// Close the rs
				result.close(); 
			}
			// Reset the option 
			setQueryOption(QueryOption.NO_RESULT, "false"); 
		}
	}
	/** 
	  * Get the current ResultSet of the statement. <p> 
	  *
	  * Marks the result set as handed out to the client.  
	  *
	  */ 
	public final ResultSet getResultSet() throws XQLException {
		// Make sure we are open 
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		if (m_xqlResultSet == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException("No result set."));	// RETURN
		}
		// Marking the set as retrieved keeps the next execution from closing it.
		m_retrieveFlag = true; 		
		return(m_xqlResultSet); 
	}
	/** 
	  * Set a query option <p> 
	  *
	  * NOTE: All of the defined options may not be supported for a particular implementation.   
	  */ 
	public final void setQueryOption(QueryOption queryOption, String value) throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		RequestRecord.Query query = getQueryRequestRecord(); 
		// The option is stored under queryOption.toString() and applies to every later execution
		// until it is overwritten.
		query.setQueryOption(queryOption.toString(), value); 
	}
	/** 
	  * Ignore execution result. <p> 
	  *
	  * The no-result query option is set on the 
	  * pre-created {@link RequestRecord.Query} object. <p>
	  * 
	  */
	public final void setIgnoreResult(boolean enabled)  throws XQLException {
		// Make sure we are open 
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		// Pre-created request record 
		RequestRecord.Query query = getQueryRequestRecord(); 
		// Set the no-result option 
		query.setQueryOption("http://www.rainingdata.com/TigerLogic/namespaces,no-result", Boolean.valueOf(enabled).toString()); 
	}
	/** 
	  * Close this Statement. <p>
	  *
	  * Any open {@link ResultSetImpl} objects are closed.
	  * 
	  */
	public final void close() throws XQLException  {
		// Make sure we are open 
		if (m_xqlConnectionParent == null) {
			// A second close() fails here, because closeWithoutRemove always clears the parent,
			// even when closing the interaction fails.
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		// Removal from the parent comes first. If it throws, closeWithoutRemove is not reached,
		// and the ResourceException is wrapped, logged and rethrown.
		try {
	        // Notify the connection parent for removal.
	        m_xqlConnectionParent.removeStatementChild(this);
			// Close without remove 
			closeWithoutRemove(); 
		}
		catch(ResourceException rE) {
			XQLException ex = XQLExceptionFactory.generateXQLException(rE); 
			logException(ex); 		
			throw ex; 		
		}
	}
	/**
	  * Get the warnings or null if there were none. <p>
	  *
	  */
	public final XQLWarning getWarnings() throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		return(m_xqlWarnings); 
	}
	/**
	  * Clear the warnings. <p>
	  *
	  */
	public final void clearWarnings() throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		m_xqlWarnings = null;
	}
	//-----------------------------------------------------------------------------
	// CCI Wrappers 
	//-----------------------------------------------------------------------------
	/** 
	  * A general method used by the various overloaded execute(-update) methods. <p>
	  * 
	  * The cci binary stream is not closed.<p>
	  *
	  * @param interactionSpec		the cci spec. In most cases it is {@link EISInteractionSpec}
	  * @param mappedInputRecord	the request record 
	  * @param mappedOutputRecord	the response record 
	  *
	  * @throws XQLException	a wrapped ResourceException or an IOException 
	  */  
	protected final ResultSet executeHandler(InteractionSpec interactionSpec, RequestRecord mappedInputRecord,   
		ResponseRecord mappedOutputRecord) 
		throws XQLException {
		// This throws the closed error on a closed statement before any state changes, and clears
		// warnings left from the previous run.
		clearWarnings(); 		
		// The previous result set is closed here only if it was never marked as handed out.
		// Otherwise the flag is cleared for this run.
		if (!m_retrieveFlag && m_xqlResultSet != null) {
			// Close the previous result set if it was never handed out to the client. 
			m_xqlResultSet.close();
			m_xqlResultSet = null; 
		}
		else {
			m_retrieveFlag = false;
		}
		com.drabenix.remoteconnector.jca.cci.ResultSet cciResultSet = null;
		// An empty ID means no earlier execution returned one. Once an ID is stored, it goes on
		// every later request, and the cast requires the request record to be a
		// RequestRecord.Query.
		if (m_statementID.length() != 0) {
			// Set the old ID for re-execution 
			((RequestRecord.Query)mappedInputRecord).setStatementID(m_statementID);
		}
		try {
			m_cciInteraction.execute(interactionSpec, mappedInputRecord, mappedOutputRecord);
			cciResultSet = mappedOutputRecord.getResultSet();
			// Get and merge the warnings. 
			cciResultSet.addWarning(m_cciInteraction.getWarnings()); 
			if (m_returnCachedResultSets) {
				m_xqlResultSet = new CachedResultSet(this, cciResultSet);
			} 
			else {
				m_xqlResultSet = new ResultSetImpl(this, cciResultSet);			
			}
			// Registering the child lets close() close this result set along with the statement.
			addResultSetChild(m_xqlResultSet);			
			MessageInputStream inputStream = (MessageInputStream)cciResultSet.getBinaryStream();

			// Make the stream read ahead before the metadata is inspected
			inputStream.isByteAvailable();

			// Check for statement-id, set it.
			ResultSetMetaData metaData = cciResultSet.getMetaData();
			// Only a non-empty ID replaces the stored one, so a response without an ID keeps the
			// earlier ID for re-execution.
			String statementID = metaData.getStatementID();
			if (statementID != null && statementID.length() != 0)
				m_statementID = statementID;
		}
		// An IOException is reported as an execution failure 
		catch(IOException ioE) {
			// On failure no result set is kept, so getResultSet reports "No result set." until the
			// next successful execution.
			m_xqlResultSet = null; 		
			XQLExecuteException eex = new XQLExecuteException(ioE);
			throw eex;
		}
		catch(ResourceException rE) {
          m_xqlResultSet = null;
          XQLException ex = XQLExceptionFactory.generateXQLException(rE);
          logException(ex);
          throw ex;
		}
		finally {
			// Warnings are read from the cci result set even when execution failed after it was
			// obtained. They replace the warnings of the previous run.
			if (cciResultSet != null) {
				setWarnings(cciResultSet.getWarnings());  
			}
		}
		// The returned set now counts as handed out, so the next execution will not close it.
		// Closing it is left to the caller or to close() on this statement.
		m_retrieveFlag = true;
		return m_xqlResultSet;
	}
    /** 
      * Set the XQuery external variable. 
      * 
      * @param qname		the name of the parameter
      * @param qnameType	the type of the parameter
      * @param value		the new value of the parameter
      *
      * @throws XQLException			If the statement has been closed
      * @throws IllegalArgumentException	If either <var>qname</var> or <var>qnameType</var> are empty 
      *
      */ 
    public void setVariable(String qname, String qnameType, Object value) throws XQLException {
		// Validate arguments 
		if (qname == null || qname.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qname' must not be NULL or empty.");	// RETURN
		}
		if (qnameType == null || qnameType.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qnameType' must not be NULL or empty.");// RETURN
		}
		// The closed check follows argument validation, so bad arguments report
		// IllegalArgumentException even on a closed statement.
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		RequestRecord.Query query = getQueryRequestRecord(); 
		// Values are sent as text. A non-null value is reduced with toString, so setIntVariable(q,
		// 5) binds "5" as xs:int. A null value is passed on as null.
		query.setVariable(qname, qnameType, value == null ? null : value.toString()); 
    }
	/** 
	  * Get the value from the pre-created request record. Internal only.   
	  */ 
	protected final String getVariableValue(String qname) {
		// This reads the shared record directly, with no closed check.
		RequestRecord.Query query = getQueryRequestRecord(); 
		String value = query.getVariableValue(qname); 
		return(value); 
	}
	/** 
	  * Get the type from the pre-created request record. Internal only.   
	  */ 
	protected final String getVariableType(String qname) {
		RequestRecord.Query query = getQueryRequestRecord(); 
		String type = query.getVariableType(qname); 
		return(type); 
	}
	/** 
	  * Clear all of the current variable bindings (values) on the 
	  * pre-created request record. <p>
	  * 
	  */ 
	public void clearVariables() {
		// There is no closed check here, and the shared record survives close, so this still runs
		// on a closed statement.
		RequestRecord.Query query = getQueryRequestRecord();
		query.clearVariables();
	}
	//-----------------------------------------------------------------------------
	// Internal Methods 	
	//-----------------------------------------------------------------------------
	/** 
	  * Add a result set to the list of current children. 
	  */ 
	private final void addResultSetChild(ResultSet resultSetChild) {
		m_xqlResultSetChildren.add(resultSetChild); 
	}
	/** 
	  * Remove one of the result set children. <p> 
	  *
	  * The child is not closed; any error is ignored.
	  * 
	  */ 
	final void removeResultSetChild(ResultSet resultSetChild) {
		try {
			// The child is only dropped from the list, not closed.
			m_xqlResultSetChildren.remove(resultSetChild); 
		}
		catch(Exception e) {}
	}
    /** 
      * Closes the statement and all of its open {@link ResultSetImpl}s without 
      * removing itself from the parent connection. The children are closed and 
      * removed even if closing the interaction fails. <p>
      *
      * @throws XQLException	If the interaction could not be closed.
      */     
	final void closeWithoutRemove() throws XQLException {  
		try {
			// Close the client response wrapper
			m_cciInteraction.close();		
		}
		catch(ResourceException rE) {
			// This runs before the finally block, so the parent is still set and logException can
			// still log.
			XQLException ex = XQLExceptionFactory.generateXQLException(rE); 
			logException(ex); 		
			throw ex; 		 
		}
		finally {
			// Children are closed and removed even when closing the interaction failed. Removing
			// through the iterator keeps the walk free of ConcurrentModificationException.
			for(Iterator resultSetChildren = m_xqlResultSetChildren.iterator(); resultSetChildren.hasNext();) {
				try {
					// A child that is not a ResultSetImpl fails the cast. Like any error from
					// closing, this is ignored and the child is still removed from the list.
					ResultSetImpl resultSet = 
						(ResultSetImpl)resultSetChildren.next(); 
					resultSet.closeWithoutRemove(); 	
				}
				catch(Exception e) {}
				// Remove from list  
				finally {
					resultSetChildren.remove();
				}
			} 	
			// Clearing the parent marks the statement closed for every later guarded call.
			m_cciInteraction = null; 
			m_xqlResultSet = null; 
			m_xqlConnectionParent = null; 
			m_functionSpec = null; 
		}
	}
	//-----------------------------------------------------------------------------
	// Protected Getters 
	//-----------------------------------------------------------------------------
	/** 
	  * Get an existing or create a new query request record 
	  * used in execution of queries. <p>
	  */ 
	protected final RequestRecord.Query getQueryRequestRecord() {
		RequestRecord.Query query; 
		// The record is created lazily once and then reused for the life of the statement. Every
		// variable, option and stream set by any method lands on this one record and stays there
		// until overwritten or cleared.
		if (m_queryRequestRecord == null) {
			m_queryRequestRecord = query = m_recordFactory.
				createQueryRequestRecord(null, null); 			
		}
		else {
			query = m_queryRequestRecord; 
		}
		return(query); 
	}
	//-----------------------------------------------------------------------------
	// Package Methods 
	//-----------------------------------------------------------------------------
	/** 
	  * The internal implementation of the various overloaded execute methods. 
	  *
	  * @param statement 	a query in XQJ syntax 
	  * @param inputStreams	the external variables 
	  */ 
	protected ResultSet executeInternal(String statement, InputStream[] inputStreams) throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		// Because the request record is shared, variables and options set before this call still
		// apply. A null stream array is passed through when the statement has no stream data.
		RequestRecord.Query requestRecord = getQueryRequestRecord();
		requestRecord.setData(inputStreams);
		// Start the transaction on the server 
		try {
			// A failure here is wrapped directly rather than through XQLExceptionFactory, so it
			// never becomes one of the specialised XQL exception types.
			m_xqlConnectionParent.startTransaction(); 
		}
		catch(ResourceException rE) {
			XQLException ex = new XQLException(rE); 	
			logException(ex); 		
			throw ex; 	
		}
		requestRecord.setSessionID(m_xqlConnectionParent.getSessionID()); 
		// the query
		requestRecord.setStatement(statement); 
		// Mark as a cci request
		requestRecord.put("cci", Boolean.TRUE);
		// Set the auto commit option in the request record.
		requestRecord.put("auto-commit", this.m_xqlConnectionParent.getAutoCommit());
		// Set the transaction isolation option. 
		requestRecord.put("tx-isolation", 
			ConnectionImpl.TRANSACTION_ISOLATION_LEVELS[m_xqlConnectionParent.getTransactionIsolation()]); 
		// result record 	
		ResponseRecord mappedOutputRecord = m_recordFactory.createResponseRecord(m_functionSpec.getFunction());
		return(executeHandler(m_functionSpec, requestRecord, mappedOutputRecord));  				
	}
	//-----------------------------------------------------------------------------
	// Private Methods 
	//-----------------------------------------------------------------------------
	/** 
	  * Collect and wrap a proprietary warnings. 
	  * @param warning The ResourceWarning (can be multiple chained ResourceWarning's) 
	  */ 
	private final void setWarnings(ResourceWarning warning) {
		// Warnings replace, rather than add to, those of an earlier execution. A null warning
		// means none.
		m_xqlWarnings = 
			(warning == null) ? null : new XQLWarning(warning); 
	}
	//-----------------------------------------------------------------------------
	// Public 
	//-----------------------------------------------------------------------------
	/** 
	  * If set, a {@link CachedResultSet} instead of a {@link ResultSetImpl} is 
	  * returned from query executions. 
	  *
	  * @param value	if true, cached result sets are used 
	  */ 
	public void setCachedResultSets(boolean value) {
		// The setting takes effect at the next execution. Result sets already returned keep their
		// type.
		m_returnCachedResultSets = value; 
	}
    /** 
      * Get the status of {@link #setCachedResultSets}
	  *
	  * @return	A boolean flag indicating if the caching mechanism is used for results.
      */ 
	public boolean areResultSetsCached() {
		return(m_returnCachedResultSets);
	}
	//-----------------------------------------------------------------------------
	// Convenience Methods 
	//-----------------------------------------------------------------------------
    /** 
      * Set an int value as an XQuery external variable. 
      * 
      * @param qname    the name of the parameter 
      * @param value    the new value of the parameter  
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */ 
	public final void setIntVariable(String qname, int value) throws XQLException {
		// The boxed value is turned into text by setVariable, so 7 binds "7".
		setVariable(qname, "xs:int", new Integer(value)); 
	}
    /** 
      * Set a float value as an XQuery external variable. 
      * 
      * @param qname	the name of the parameter 
      * @param value	the new value of the parameter  
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */
    public final void setFloatVariable(String qname, float value) throws XQLException {
		setVariable(qname, "xs:float", new Float(value)); 
	}
    /** 
      * Set a double value as an XQuery external variable. 
      * 
      * @param qname	the name of the parameter 
      * @param value	the new value of the parameter  
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */    
	public final void setDoubleVariable(String qname, double value) throws XQLException {
		setVariable(qname, "xs:double", new Double(value)); 
	}
    /** 
      * Set a long value as an XQuery external variable. 
      * 
      * @param qname	the name of the parameter 
      * @param value	the new value of the parameter  
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */
    public final void setLongVariable(String qname, long value) throws XQLException {
		setVariable(qname, "xs:long", new Long(value)); 
	}
    /** 
      * Set a short value as an XQuery external variable. 
      * 
      * @param qname	the name of the parameter 
      * @param value	the new value of the parameter  
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */
    public final void setShortVariable(String qname, short value) throws XQLException {
		setVariable(qname, "xs:short", new Short(value)); 
	}
    /** 
      * Set a boolean value as an XQuery external variable. 
      * 
      * @param qname	the name of the parameter 
      * @param value	the new value of the parameter  
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */
    public final void setBooleanVariable(String qname, boolean value) throws XQLException {
		setVariable(qname, "xs:boolean", new Boolean(value)); 
	}
    /** 
      * Set a byte value as an XQuery external variable. 
      * 
      * @param qname	the name of the parameter 
      * @param value	the new value of the parameter 
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */ 
	public final void setByteVariable(String qname, byte value) throws XQLException {
		setVariable(qname, "xs:byte", new Byte(value)); 
	}
    /** 
      * Set a string value as an XQuery external variable. 
      * 
      * @param qname	the name of the parameter 
      * @param value	the new value of the parameter 
      *
      * @throws XQLException			If stuff goes wrong.
      * @throws IllegalArgumentException	If either <var>qname</var> is empty 
      *
      */ 
	public final void setStringVariable(String qname, String value) throws XQLException {
		setVariable(qname, "xs:string", value); 
	}
	/** 
	  * Add a value to a sequence-typed XQuery external variable. <p>
	  *
	  * The <var>qnameType</var> must end in '*' (zero or more) or '+' (one or more). 
	  * If the variable is already bound, <var>qnameType</var> must start with the bound type 
	  * and the value is appended to the existing value, separated by a NUL character. 
	  * Otherwise the variable is bound to <var>value</var>. <p>
	  *
	  * @param  qname		The parameter
	  * @param  qnameType	The sequence type, which must match the already bound type
	  * @param  value		The value to append to the existing 
	  * 
	  * @exception XQLException				If the statement is closed or the types do not match
	  * @exception IllegalArgumentException	If <var>qname</var> or <var>qnameType</var> is not set, 
	  * <var>qnameType</var> is not a sequence type, or <var>value</var> is NULL
	  */ 
	public final void addVariable(String qname, String qnameType, Object value) throws XQLException {
		// Validate arguments 
		if (qname == null || qname.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qname' must not be NULL or empty.");	// RETURN
		}
		if (qnameType == null || qnameType.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qnameType' must not be NULL or empty.");// RETURN
		}
		// Make sure that the qnameType given denotes zero or more or one or more  
		if (!(qnameType.endsWith(ZERO_OR_MORE_INDICATOR) || qnameType.endsWith(ONE_OR_MORE_INDICATOR))) {
			throw new IllegalArgumentException("Error: The qnameType must indicate 'zero or more' or 'one or more' " + 
				"multiplicity. Use set methods for singly bound variables.");	// RETURN
		}
		if (value == null) {
			throw new IllegalArgumentException("Error: The parameter 'value' must not be NULL. Unable to add a NULL to a sequence"); // RETURN
		}
		// The closed check follows argument validation, so bad arguments report
		// IllegalArgumentException even on a closed statement.
		if (m_xqlConnectionParent == null) {
			throw XQLExceptionFactory.generateXQLException(new ResourceException(STATEMENT_CLOSED));	// RETURN
		}
		// Get the existing type if the parameter has already been set.  
		String existingType = getVariableType(qname);
		// A null type means qname is not bound yet, so the value is bound as given.
		if (existingType != null) {			
			// Issue an exception if types have changed 
			if (!(qnameType.startsWith(existingType))) {
				// Mis-matched types 
				XQLException ex = new XQLException("Error: Unable to append onto the existing " + 
					"sequence due to a mis-match in the qname types. Received: " + qnameType + " Expected: " + existingType);
				logException(ex); 		
				throw ex;		// RETURN	
			}
			else {
				// Get existing value and concatenate 
				String existingValue = getVariableValue(qname); 
				// Example: bound value "1" plus value 2 gives "1", NUL, "2" as one string, which
				// is then rebound under the new qnameType.
				UnsyncStringBuffer buf = 
					new UnsyncStringBuffer(existingValue); 
				// Legal sequence separator 
				buf.append(SEQUENCE_DELIMITER); 
				// Append new one
				buf.append(value); 
				// Set as the new value 
				value = buf.toString(); 				
			}				
		}
		// Set the new value
		setVariable(qname, qnameType, value);   						 	
	}
	/** 
	  * Add a int value as an XQuery external variable. Use this method to create sequences. Use {@link #setIntVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable 
      */ 
	public final void addIntVariable(String qname, int value) throws XQLException {
		// The add methods always use the "*" type. After setIntVariable binds "xs:int",
		// addIntVariable still matches, because "xs:int*" starts with "xs:int".
		addVariable(qname, "xs:int*", Integer.toString(value)); 
	}
	/** 
	  * Add a float value as an XQuery external variable. Use this method to create sequences. Use {@link #setFloatVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable
      */ 
	public final void addFloatVariable(String qname, float value) throws XQLException {
		addVariable(qname, "xs:float*", Float.toString(value)); 
	}
	/** 
	  * Add a double value as an XQuery external variable. Use this method to create sequences. Use {@link #setDoubleVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable
      */ 	
	public final void addDoubleVariable(String qname, double value) throws XQLException {
		addVariable(qname, "xs:double*", Double.toString(value)); 
	}
	/** 
	  * Add a long value as an XQuery external variable. Use this method to create sequences. Use {@link #setLongVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable
      */ 
	public final void addLongVariable(String qname, long value) throws XQLException {
		addVariable(qname, "xs:long*", Long.toString(value)); 
	}
	/** 
	  * Add a short value as an XQuery external variable. Use this method to create sequences. Use {@link #setShortVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable
      */ 
	public final void addShortVariable(String qname, short value) throws XQLException {
		addVariable(qname, "xs:short*", Short.toString(value)); 
	}
	/** 
	  * Add a boolean value as an XQuery external variable. Use this method to create sequences. Use {@link #setBooleanVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable 
      */ 
	public final void addBooleanVariable(String qname, boolean value) throws XQLException {
		addVariable(qname, "xs:boolean*", Boolean.toString(value)); 
	}
	/** 
	  * Add a byte value as an XQuery external variable. Use this method to create sequences. Use {@link #setByteVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable
      */ 
	public final void addByteVariable(String qname, byte value) throws XQLException {
		addVariable(qname, "xs:byte*", Byte.toString(value)); 
	}
	/** 
	  * Add a string value as an XQuery external variable. Use this method to create sequences. Use {@link #setStringVariable}
	  * to bind one.<p>
      * 
      * @param  qname		The parameter
      * @param  value		The value to append to the existing 
      * 
      * @exception XQLException	If stuff goes wrong
	  *
	  * @see #addVariable
      */ 
	public final void addStringVariable(String qname, String value) throws XQLException {
		// A null value is rejected by addVariable with IllegalArgumentException, unlike
		// setStringVariable.
		addVariable(qname, "xs:string*", value); 
	}
	//-------------------------------------------------------------------
	// PRIVATE 
	//-------------------------------------------------------------------
	/** 
	  * Log the exception through the parent connection, if the 
	  * statement is still open. 
	  */ 
	final void logException(Throwable exception) {
		// May be null 
		if (m_xqlConnectionParent != null) {
			// After close the parent is null, and the exception is dropped without being logged.
			m_xqlConnectionParent.logException(exception); 
		}		
	}
}
