/*
 * Runs one query text, fixed at construction, through the inherited executeInternal, optionally
 * feeding it one or several input streams. The execute methods validate the stored query and the
 * streams before delegating. The executeUpdate methods first set the NO_RESULT query option to
 * "true", then run the matching execute and close any result it returns. Each overload that takes
 * a new query string throws UnsupportedOperationException, because the prepared text cannot
 * change.
 */
package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remotetlapi.xql.PreparedStatement;
import com.drabenix.remotetlapi.xql.QueryOption;
import com.drabenix.remotetlapi.xql.ResultSet;
import com.drabenix.remotetlapi.xql.XQLException;

import java.io.InputStream;

import javax.resource.cci.Interaction;

/**
 * Implementation of the <code>PreparedStatement</code>
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement
{
    // ---------------------------------------------------------------------
    // Private data members
    // ---------------------------------------------------------------------
    private final String m_queryStatement;

    // =====================================================================
    PreparedStatementImpl(ConnectionImpl connection, Interaction interaction, String queryStatement)
    {
        // Package callers get the PREPARED_QUERY interaction spec; the protected constructor lets
        // subclasses pass another spec while keeping the fixed-query behaviour.
        this(connection, interaction, EISInteractionSpec.PREPARED_QUERY, queryStatement);
    }


    // =====================================================================
    protected PreparedStatementImpl(ConnectionImpl connection, Interaction interaction, EISInteractionSpec functionSpec, String queryStatement)
    {
        super(connection, interaction, functionSpec);
        // Not validated here; a null or empty query is rejected only when one of the execute
        // methods runs.
        this.m_queryStatement = queryStatement;
    }


    // =====================================================================
    final public ResultSet execute() throws XQLException
    {
        if (this.m_queryStatement == null || this.m_queryStatement.length() == 0) {
            throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
        }
        // Passes null as the stream array when there is no input.
        return executeInternal(this.m_queryStatement, null);
    }


    // =====================================================================
    final public ResultSet execute(InputStream inputStream) throws XQLException
    {
        if (this.m_queryStatement == null || this.m_queryStatement.length() == 0) {
            throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
        }
        
        if (inputStream == null) {
            throw new IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL.");
        }

        // A single stream is wrapped in a one-element array so it takes the same path as the array
        // overload.
        return executeInternal(this.m_queryStatement, new InputStream[] {inputStream});
    }


    // =====================================================================
    final public ResultSet execute(InputStream[] inputStreams) throws XQLException
    {
        if (this.m_queryStatement == null || this.m_queryStatement.length() == 0) {
            throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
        }
        
        // An empty array is rejected as well as a null one.
        if (inputStreams == null || inputStreams.length == 0) {
            throw new IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL.");
        }

        return executeInternal(this.m_queryStatement, inputStreams);
    }


    // =====================================================================
    final public void executeUpdate() throws XQLException
    {
        // The option is set before execute validates anything, so it is already in place even when
        // validation throws; a returned result is closed in the finally block so the update leaves
        // no open result.
        setQueryOption(QueryOption.NO_RESULT, "true");
        ResultSet result = null;

        try {
            result = execute();
        } finally {
            if (result != null)
                result.close();
        }
    }


    // =====================================================================
    final public void executeUpdate(InputStream inputStream) throws XQLException
    {
        // Same sequence as executeUpdate(), with the stream checked by execute(InputStream).
        setQueryOption(QueryOption.NO_RESULT, "true");
        ResultSet result = null;

        try {
            result = execute(inputStream);
        } finally {
            if (result != null)
                result.close();
        }
    }


    // =====================================================================
    final public void executeUpdate(InputStream[] inputStreams) throws XQLException
    {
        // Same sequence again; execute(InputStream[]) rejects a null or empty array after the
        // option is set.
        setQueryOption(QueryOption.NO_RESULT, "true");
        ResultSet result = null;

        try {
            result = execute(inputStreams);
        } finally {
            if (result != null)
                result.close();
        }
    }


    // =====================================================================
    // Query already prepared.
    public ResultSet execute(String statement) throws XQLException
    {
        // Throws regardless of its arguments, and so does each overload below that takes a
        // statement string.
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }


    // =====================================================================
    // Query already prepared.
    public ResultSet execute(String statement, InputStream inputStream) throws XQLException
    {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }


    // =====================================================================
    // Query already prepared.
    public ResultSet execute(String statement, InputStream[] inputStreams) throws XQLException
    {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }


    // =====================================================================
    // Query already prepared.
    public void executeUpdate(String statement) throws XQLException
    {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }


    // =====================================================================
    // Query already prepared.
    public void executeUpdate(String statement, InputStream inputStream) throws XQLException
    {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }


    // =====================================================================
    // Query already prepared.
    public void executeUpdate(String statement, InputStream[] inputStreams) throws XQLException
    {
        // Like the other string overloads, this rejects any statement so the query given at
        // construction stays the one executed.
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }

}
