/*
 * Runs a named stored procedure through the PreparedStatementImpl machinery. The constructor fixes
 * the interaction spec type to CALLABLE_QUERY and passes the procedure name as the statement.
 * Every execute and executeUpdate overload here takes new statement text, is final, and throws
 * UnsupportedOperationException. The procedure name given at construction therefore cannot be
 * replaced through these calls.
 */
package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.tlapi.xql.CallableStatement;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.XQLException;

import java.io.InputStream;

import javax.resource.cci.Interaction;

/**
 * CallableStatement Implementation class.
 * @see com.drabenix.tlapi.xql.CallableStatement
 */
public class CallableStatementImpl extends PreparedStatementImpl implements CallableStatement {
    
    /** Create a new CallableStatementImpl instance. */
    CallableStatementImpl (ConnectionImpl connection, Interaction interaction, String storedProcedureName) {
        // The procedure name is passed where the parent constructor takes statement text, paired
        // with the CALLABLE_QUERY spec type.
        super (connection, interaction, EISInteractionSpec.CALLABLE_QUERY,
              storedProcedureName);
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.tlapi.xql.Statement#execute(String)
     */
    public final ResultSet execute (String statement) throws XQLException {
        // Being final, this override cannot be reopened by a subclass; the statement argument is
        // ignored, and nothing is sent before the unchecked exception.
        throw new UnsupportedOperationException ("Query statement cannot be changed for stored procedures.");
    }
    /* (non-Javadoc)
     * @see com.drabenix.tlapi.xql.PreparedStatement#execute(String, InputStream)
     */
    public final ResultSet execute (String statement, InputStream inputStream) throws XQLException {
        throw new UnsupportedOperationException ("Query statement cannot be changed for stored procedures.");
    }
    /* (non-Javadoc)
     * @see com.drabenix.tlapi.xql.PreparedStatement#execute(String, InputStream[])
     */
    public final ResultSet execute (String statement, InputStream[] inputStreams) throws XQLException {
        throw new UnsupportedOperationException ("Query statement cannot be changed for stored procedures.");
    }
    /* (non-Javadoc)
     * @see com.drabenix.tlapi.xql.Statement#executeUpdate(String)
     */
    public final void executeUpdate (String statement) throws XQLException {
        // The update forms reject new statement text the same way, including the overloads that
        // take one or more input streams.
        throw new UnsupportedOperationException ("Query statement cannot be changed for stored procedures.");
    }
    /* (non-Javadoc)
     * @see com.drabenix.tlapi.xql.PreparedStatement#executeUpdate(String, InputStream)
     */
    public final void executeUpdate (String statement, InputStream inputStream) throws XQLException {
        throw new UnsupportedOperationException ("Query statement cannot be changed for stored procedures.");
    }
    /* (non-Javadoc)
     * @see com.drabenix.tlapi.xql.PreparedStatement#executeUpdate(String, InputStream[])
     */
    public final void executeUpdate (String statement, InputStream[] inputStreams) throws XQLException {
        throw new UnsupportedOperationException ("Query statement cannot be changed for stored procedures.");
    }
}
