package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.cci.ConnectionMetaDataImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.EISRecordFactory;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.connector.jca.spi.XAResourceImpl;
import com.drabenix.connector.manager.ManagerFacade;
import com.drabenix.error.eis.EisLogoffFailedException;
import com.drabenix.error.eis.EisLogonFailedException;
import com.drabenix.error.eis.TransactionExecuteFailedException;
import com.drabenix.error.xql.ClosedConnectionException;
import com.drabenix.error.xql.UnsupportedTransactionIsolationException;
import com.drabenix.tlapi.xql.CallableStatement;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DatabaseMetaData;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLInvalidOperationException;
import com.drabenix.tlapi.xql.XQLTransactionException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.StreamHelper;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Concrete implementation of <code>com.drabenix.tlapi.xql.Connection</code>.
 *<p>
 * A <code>ConnectionImpl</code> object represents a connection to a particular database
 * and can be used to obtain database connection access, transaction control,
 * and information about the database metadata.  The doc in the Connection interface
 * really says it all.
 *</p>
 *
 * @see com.drabenix.tlapi.xql.Connection
 */
public final class ConnectionImpl implements Connection
{
/**
 * Indexed by the isolation level itself, so entry i is the value sent for level i.
 * setTransactionIsolation only ever stores 0 or 2, which keeps the index used in
 * sendTransactionParams within 0..4.
 */
static final Integer TRANSACTION_ISOLATION_LEVELS[] = { new Integer(0) , new Integer(1) , new Integer(2) , new Integer(3) , new Integer(4) };
	private DataSourceImpl	m_xqlDatasourceParent;
	private EISConnection	m_cciConnection;
	private boolean																m_autoCommit;
	private int																			m_transactionIsolation;
	private boolean																m_dirty;
	private boolean																m_inTransaction;
	private ArrayList																m_xqlStatementChildren;
	private boolean																m_closed;
	
	private static final String	 CLASS_NAME	= ConnectionImpl.class .getName();		
	/**
	 * Indexed by isolation level like TRANSACTION_ISOLATION_LEVELS. Only entries 3 and 4 are read,
	 * to name a rejected level in the error message.
	 */
	private static final String TRANSACTION_ISOLATIONS_DESCRIPTIONS[] = {
		"transactions not supported",
		"read uncommitted",
		"read committed",
		"repeatable read",
		"serializable"
		};
	
	/**
	 * Starts with auto-commit on, isolation 2, not dirty and not in a transaction. Nothing is sent
	 * to the EIS as tx-params until a setting actually changes or a new session is bound.
	 */
	ConnectionImpl( DataSourceImpl datasourceParent, EISConnection cciConnection )
	{
		// Parent of this connection
		m_xqlDatasourceParent = datasourceParent;
		// Our connection to the underlying the EIS
		m_cciConnection		  = cciConnection;
		
		// By default the database is working in auto commit mode
		m_autoCommit = true;
		
		// By default user reads committed data
		m_transactionIsolation = 2;

		// List of children that were created for this connection
		m_xqlStatementChildren = new ArrayList();
		
		// Mark this connection as open
		m_closed = false;
	}

	public String logon( String userName, String password )
		throws XQLException, XQLAuthenticationException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
	
		return this.logon( userName, password, null );
	}

	/**
	 * Any ResourceException, including a refused logon, reaches the caller as
	 * XQLAuthenticationException. The session ID is bound to the EIS connection only after a
	 * successful response.
	 */
	public String logon( String userName, String password, String databaseURI )
		throws XQLException, XQLAuthenticationException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
	
		try{
			EISRecordFactory					recordFactory = new EISRecordFactory();
			RequestRecord.Logon				logon					= recordFactory.createLogonRequestRecord( userName, password, databaseURI );
			ResponseRecord						respRecord			= recordFactory.createResponseRecord( "logon" );
			Interaction								interaction				= m_cciConnection.createInteraction();
			// Send the logon to the manager daemon using the EIS Logon operation
			boolean	success;
			try{
				success	= interaction.execute( EISInteractionSpec.LOGON, logon, respRecord );
			}finally{
				interaction.close();
			}
			
			// Check to see if the operation was successful
			if( ! success )
				throw new EISResourceException( new EisLogonFailedException() );
			
			// Get the sessionID from the response
			String	sessionID	= respRecord.getSessionID();
			// Bind that session ID to the EIS connection; the new session is sent the parameters
			m_cciConnection.setSessionID( sessionID );
			m_dirty = true;
			
			return sessionID;
		}catch( ResourceException e )	{
			XQLException ex = new XQLAuthenticationException( e );
			logException( ex );
			throw ex;
		}
	}

	/**
	 * If no session ID is bound, an empty Logoff request is still sent. The parent is notified and
	 * the session ID cleared only on success, so a failed logoff leaves the session bound.
	 */
	public synchronized void logoff()
		throws XQLException, XQLAuthenticationException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
		
		try	{
			EISRecordFactory					recordFactory = new EISRecordFactory();
			String									sessionID			= this.getSessionID();
			RequestRecord.Logoff			logoff;
			if( sessionID == null )
				logoff = new RequestRecord.Logoff();
			else
				logoff	= new RequestRecord.Logoff( sessionID );

			ResponseRecord						respRecord		= recordFactory.createResponseRecord( "logoff" );
			Interaction								interaction		= m_cciConnection.createInteraction();

			// Send the logoff to the manager daemon using the EIS Logoff operation
			boolean	success;
			try{
				success	= interaction.execute( EISInteractionSpec.LOGOFF, logoff, respRecord );
			}finally{
				interaction.close();
			}
	
			// Check to see if the operation was successful
			if( ! success )
				throw new EISResourceException( new EisLogoffFailedException() );
			
			// Let the parent know this connection logged off
			m_xqlDatasourceParent.notifyLogOff( this );

			// Set the session ID to null
			m_cciConnection.setSessionID( null );
		}catch( ResourceException e ){
			XQLException ex = new XQLAuthenticationException( e );
			logException( ex );
			throw ex;
		}
	}
	
	/**
	 * Every statement is registered as a child so close() can close it along with the connection.
	 */
	public Statement createStatement()
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
		
		try{
			Interaction interaction = m_cciConnection.createInteraction();
			Statement statement = new StatementImpl( this, interaction );
			this.addStatementChild( statement );
			return statement;
		}catch( ResourceException e )	{
			XQLException ex = XQLExceptionFactory.generateXQLException( e );
			logException( ex );
			throw ex;
		}
	}

	public PreparedStatement createPreparedStatement( String query )
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
	
		try{
			Interaction interaction = m_cciConnection.createInteraction();
			PreparedStatement preparedStatement = new PreparedStatementImpl( this, interaction, query );
			this.addStatementChild( preparedStatement );
			return preparedStatement;
		}catch( ResourceException e ){
			XQLException ex = XQLExceptionFactory.generateXQLException( e );
			logException( ex );
			throw ex;
		}
	}
	
	public CallableStatement  createCallableStatement( String storedProcedureName )
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
	
		try{
			Interaction interaction = m_cciConnection.createInteraction();
			CallableStatement callableStatement = new CallableStatementImpl( this, interaction, storedProcedureName );
			this.addStatementChild( callableStatement );
			return callableStatement;
		}catch( ResourceException e ){
			XQLException ex = XQLExceptionFactory.generateXQLException( e );
			logException( ex );
			throw ex;
		}
	}

	public void setAutoCommit( boolean autoCommit )
		throws XQLException, XQLTransactionException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
	
		// Only update the transaction parameters on the EIS instance if the
		// parameter has actually changed.
		if( m_autoCommit != autoCommit ){
			// If we're changing from false to true, we need to issue a commit.
			if( autoCommit )
				this.commit();
			
			m_autoCommit = autoCommit;
			m_dirty = true;
		}		
	}
	
	public boolean getAutoCommit()
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
		
		return m_autoCommit;
	}

	public void setTransactionIsolation( int transactionIsolation )
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
	
		// Only "no transactions" (0) and "read committed" (2) are supported.
		// "Read uncommitted" (1) is promoted to "read committed"; anything else is rejected.
		switch( transactionIsolation ){
			case	0 :
			case	2 :
				break;
			case	1 :
				transactionIsolation = 2;
				break;
			default	:	
				UnsupportedTransactionIsolationException utiE = new UnsupportedTransactionIsolationException();
				utiE.setArguments( ( transactionIsolation == 3 || transactionIsolation == 4 )
						? TRANSACTION_ISOLATIONS_DESCRIPTIONS[ transactionIsolation ]
						: ( new Integer( transactionIsolation ) ).toString() );	
				XQLException e = new XQLException( utiE );
				logException( e );
				throw e;
		}

		// Passing 1 while already at 2 is a no-op, so no tx-params are resent.
		if( m_transactionIsolation != transactionIsolation ){
			m_transactionIsolation = transactionIsolation;
			m_dirty = true;
		}
	}
	
	public int getTransactionIsolation()
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
		
		return m_transactionIsolation;
	}

	/**
	 * Does no transaction work. It only logs a warning plus a stack trace, so the log shows where
	 * it was called from.
	 */
	public void begin()
		throws XQLException, XQLTransactionException
	{
		PrintWriter printWriter = m_xqlDatasourceParent.getLogWriter();
		if( printWriter != null ){
			printWriter.println( "Connection::begin() is deprecated. Transactions are implicitly started when the first statement is executed." );
			new Throwable().printStackTrace( printWriter );
		}
	}
	
	/**
	 * A no-op outside a transaction. m_inTransaction is cleared even if the commit fails, so the
	 * next startTransaction begins a fresh transaction.
	 */
	public void commit()
		throws XQLException, XQLTransactionException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}

		// only do real work if we're inside a transaction
		if( m_inTransaction ){
			try	{
				m_cciConnection.getLocalTransaction().commit();
			}catch ( ResourceException e ){
				XQLException ex = XQLExceptionFactory.generateXQLException( e );
				logException( ex );
				throw ex;
			}finally{
				m_inTransaction = false;
			}
		}
	}
	
	/**
	 * Same rules as commit(): a no-op outside a transaction, and the flag is cleared whether or
	 * not the rollback succeeds.
	 */
	public void rollback()
		throws XQLException, XQLTransactionException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
		
		// only do real work if we're inside a transaction
		if( m_inTransaction ){
			try {
				m_cciConnection.getLocalTransaction().rollback();
			}catch( ResourceException e ){
				XQLException ex = XQLExceptionFactory.generateXQLException( e );
				logException( ex );
				throw ex;
			}finally{
				m_inTransaction = false;
			}
		}
	}

	/**
	 * Idempotent. m_closed is set first, so every guarded method rejects use even if the cleanup
	 * below throws.
	 */
	public synchronized void close()
		throws XQLException
	{
		if( ! m_closed )	{
			// Set the flag to state that the connection is now closed
			m_closed = true;
			try{
				// Let our parent know we're gone.
				m_xqlDatasourceParent.removeConnectionChild( this );
				// Close the underlying EIS connection
				m_cciConnection.close();
			}catch( ResourceException e ){
				XQLException ex = XQLExceptionFactory.generateXQLException( e );
				logException( ex );
				throw ex;
			}finally{
				// Close the statement children of this connection
				Iterator statementChildren = m_xqlStatementChildren.iterator();
				while( statementChildren.hasNext() )	{
					// Any failure, including a failed cast, is ignored. The entry is still
					// removed, so one bad child cannot stop the rest from closing.
					try{
						StatementImpl statement = (StatementImpl)statementChildren.next();
						statement.closeWithoutRemove();
					}catch( Exception e ){
						// If the statement could not be closed ignore it.
					}finally{
						statementChildren.remove();
					}
				}
				
				// Release references held by this connection
				m_xqlDatasourceParent = null;
				m_cciConnection	= null;
				m_xqlStatementChildren = null;
			}
		}
	}
	
	public DatabaseMetaData getMetaData()
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
		
		try{
			DatabaseMetaData	databaseMetaData = new DataBaseMetaDataImpl( (ConnectionMetaDataImpl)m_cciConnection.getMetaData() );
			return databaseMetaData;
		}catch( ResourceException e ){
			XQLException ex = XQLExceptionFactory.generateXQLException( e );
			logException( ex );
			throw ex;
		}
	}
	
	public String getSessionID()
		throws XQLException
	{
		// Check to see if the connection is closed or not
		if( m_closed )	{
			XQLException ex = new XQLInvalidOperationException( new ClosedConnectionException() );
			logException( ex );
			throw ex;
		}
	
		try{
		  return m_cciConnection.getSessionID();
		}catch( ResourceException re ){
			XQLException ex = XQLExceptionFactory.generateXQLException( re );
			logException( ex );
			throw ex;
		} 
	}
	
  public String toString()
  {
    return new UnsyncStringBuffer( String.valueOf( m_cciConnection ) ).append( CLASS_NAME )
      .append( " []" ).toString();
  }
	
	//-------------------------------------------------------------------------
	//			Internal Instance Methods
	//-------------------------------------------------------------------------
	/**
	 * Utility method to pass an exception on to the parent's log.
	 */ 
	final void logException( Throwable t )
	{
		// Null once the connection is closed, so exceptions raised after close() are not logged.
		if( m_xqlDatasourceParent != null )
			m_xqlDatasourceParent.logException( t );
	}

	/**
	 * Parameter changes are sent only when no transaction is open. m_dirty is cleared only after a
	 * successful send, so a failed send is retried on the next call.
	 */
	void startTransaction()
	throws ResourceException
	{
		if( ! m_inTransaction ){
			// If any of the transaction parameters have changed, then we have to tell the EIS
			// instance so that it can update the metadata associated with this transaction.
			if( m_dirty ){
				this.sendTransactionParams();
				m_dirty = false;
			}
		
			// Here is where we really get into a transaction.  If the "auto commit" flag is
			// set to true, then we should not go into a transaction.  Each statement will be
			// committed automatically.  Also, if we are in Transaction Isolation 0 (no transactions
			// supported), then we should not go into a transaction.
			if( ( ! m_autoCommit ) && ( m_transactionIsolation != 0 ) )
				m_inTransaction = true;
		}
	}
	
	private void addStatementChild( Statement statementChild )
	{
		m_xqlStatementChildren.add( statementChild );
	}
	
	void removeStatementChild( Statement statementChild )
	{
		try{
			// Removes the first element equal to the argument. A statement not in the list is left
			// as is.
			m_xqlStatementChildren.remove( statementChild );
		}catch( Exception e ){
			// This should never happen, but if it does there is not a lot we can do about it of value.
		}
	}
	
	/**
	 * Null or empty input fails with IllegalArgumentException rather than XQLException. Marking
	 * dirty makes the next startTransaction send the current parameters for the new session.
	 */
	void setSessionID( String sessionID )
		throws XQLException
	{
	  if( sessionID == null || sessionID.length() == 0 )
	    throw new IllegalArgumentException( "Error: sessionID must not be NULL or empty." );

	  try{
	    m_cciConnection.setSessionID( sessionID );
			m_dirty = true;
	  }catch( ResourceException re ){
	    XQLException ex = XQLExceptionFactory.generateXQLException( re );
	    logException( ex );
	    throw ex;
	  }
	}
	
	/**
	 * Sends updated transaction parameters to the EIS instance associated with this connection.
	 * Currently there are only two parameters: <ol><li>auto-commit</li><li>isolation-level</li></ol>
	 * <code>tx-params</code> is the function we send to the EIS Manager.
	 */
	private void sendTransactionParams() throws ResourceException
	{
		// Get the managed connection associated with this connection.
		ManagedConnectionImpl managedConnection = m_cciConnection.getManagedConnection();
		// Declared outside of the try block so the finally block can see it.
		InputStream responseStream = null;

		// Any failure here, including from getSessionID, becomes an EISResourceException tagged
		// "tx-params". Its stack trace goes to the managed connection's log writer.
		try {
			// Get the protocol wrapper to the EIS Manager
			ManagerFacade managerFacade = managedConnection.getManagerFacade();
			// Declare a map to hold the "request".
			HashMap requestData = new HashMap();
			// Specify the EIS Manager function to be executed.
			requestData.put( "function", "tx-params" );
			// Send the session ID so EIS Manager knows which EIS instance the parameters are for.
			requestData.put( "session-id", this.getSessionID() );
			// Specify this connection is a CCI connection
			requestData.put( "cci", Boolean.TRUE );

			// Add the transaction parameters to the request data
			requestData.put( "auto-commit", m_autoCommit ? Boolean.TRUE : Boolean.FALSE );
			// The index is valid because only 0 or 2 is ever stored in m_transactionIsolation.
			requestData.put( "tx-isolation", TRANSACTION_ISOLATION_LEVELS[ m_transactionIsolation ] );
			
			// Send the request to EIS Manager and get back the response.
			responseStream = managerFacade.execute( requestData );
			// Read the whole response.
			StreamHelper.drain( responseStream );
		}catch( Exception e ){
			e.printStackTrace( managedConnection.getLogWriter() );
			TransactionExecuteFailedException exception = new TransactionExecuteFailedException( e );
			exception.setArguments( "tx-params" );
			throw new EISResourceException( exception );
		}finally{
			// Guarantee closing so we don't have dangling connections.
			if( responseStream != null ){
				try{
					responseStream.close();
				}catch( Exception e ){
					e.printStackTrace( managedConnection.getLogWriter() );
				}
			}
		}
	}

	/**
	 * Closes only the EIS connection. It does not set m_closed, notify the parent or close child
	 * statements.
	 */
	void closeWithoutRemove()
	throws XQLException
	{
		try{
			m_cciConnection.close();
		}catch( ResourceException e ){
			XQLException ex = XQLExceptionFactory.generateXQLException( e );
			logException( ex );
			throw ex;
		}
	}
	
  /**
	 * Returns an XAResource for use with Java Transactions.
	 */ 
	public XAResource getXAResource()
	throws XQLException
	{
		// Each call wraps the managed connection in a new XAResourceImpl. An XAException is
		// wrapped but not logged.
		try
		{
			return new XAResourceImpl( m_cciConnection.getManagedConnection() );
		}catch( XAException xaException ){
			throw new XQLException( xaException );
		}
	}
  
  /**
   * Enlists with whatever transaction tm associates with the calling thread. JTA's getTransaction
   * returns null when there is none, so a transaction must already be active.
   */
  public void enlistTransactionManager( TransactionManager tm )
  throws Exception
  {
    // Enlist this connection's XA resource with the current transaction.
    XAResource xares    = new XAResourceImpl( m_cciConnection.getManagedConnection() );
    Transaction tx	  = tm.getTransaction();
    tx.enlistResource( xares );
  }
}
