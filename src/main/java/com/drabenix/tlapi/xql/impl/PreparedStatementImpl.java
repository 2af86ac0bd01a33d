package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.XQLException;

import java.io.InputStream;

import javax.resource.cci.Interaction;

/**
 * Executes a query statement that is fixed when the statement is created.
 *
 */

public class PreparedStatementImpl extends StatementImpl
        implements PreparedStatement {

    // The prepared query statement
    private final String m_queryStatement;

    /**
     * Default constructor.
     *
     * @param connection	the <code>Connection</code> involved.
     * @param interaction	the <code>Interaction</code> used to execute the query.
     * @param queryStatement	the prepared query.
     */
    PreparedStatementImpl(ConnectionImpl connection, Interaction interaction, String queryStatement) {
        // The functional spec defaults to PREPARED_QUERY. Subclasses pass their own spec through
        // the protected constructor.
        this(connection, interaction, EISInteractionSpec.PREPARED_QUERY, queryStatement);
    }

    /**
     * Constructor allowing the functional specification to be overridden.
     *
     * @param	connection	the <code>Connection</code> involved.
     * @param	interaction 	the <code>Interaction</code> used to execute the query.
     * @param	funcSpec	the EIS functional specification for this statement.
     * @param	query		the query to send the EIS to this statement.
     */
    protected PreparedStatementImpl(
            ConnectionImpl connection,
            Interaction interaction,
            EISInteractionSpec funcSpec,
            String query) {
        // execute the parent's constructor
        super(connection, interaction, funcSpec);


        // store the prepared statement
        m_queryStatement= query;

    }

    /**
     * Execute this expression.
     *
     * @return     The result set of this expression.
     *
     * @exception  XQLException
     *                   Errors relating to a class within the query model.
     * @see ResultSet
     */
    public final ResultSet execute()
            throws XQLException {
        // The query is fixed at construction but checked only here, so a null or empty query fails
        // only when it is executed.
        if ((m_queryStatement == null) || (m_queryStatement.length() == 0)) {
            throw new java.lang.IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
        }

        return (executeInternal(m_queryStatement, null));
    }

    /**
     * Execute this expression using the specified InputStream.
     *
     * @param  inputStream InputStream passed along with the query.
     *
     * @return     The result set of this expression.
     *
     * @exception  XQLException
     *                   Errors relating to a class within the query model.
     * @see ResultSet
     */
    public final ResultSet execute(InputStream inputStream)
            throws XQLException {

        // Verify the method parameter
        if ((m_queryStatement == null) || (m_queryStatement.length() == 0)) {
            throw new java.lang.IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
        }

        // Verify the method parameter
        if (inputStream == null) {
            throw new java.lang.IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL.");
        }

        // A single stream is wrapped in a one-element array so that every overload shares
        // executeInternal.
        return (executeInternal(m_queryStatement, new InputStream[]{inputStream}));
    }

    /**
     * Execute this expression using the specified array of InputStreams.
     *
     * @param  inputStreams an array of InputStreams passed along with the query.
     *
     * @return     The result set of this expression.
     *
     * @exception  XQLException
     *                   Errors relating to a class within the query model.
     * @see ResultSet
     */
    public final ResultSet execute(InputStream[] inputStreams)
            throws XQLException {

        // Verify the method parameter
        if ((m_queryStatement == null) || (m_queryStatement.length() == 0)) {
            throw new java.lang.IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
        }

        // Verify the method parameter
        if ((inputStreams == null) || (inputStreams.length == 0)) {
            // An empty array is rejected the same way as null.
            throw new java.lang.IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL.");
        }

        return (executeInternal(m_queryStatement, inputStreams));
    }

    /**
     * Provide a specific action, such as an update, to the resource.
     *
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     */
    public final void executeUpdate()
            throws XQLException {

        // The option is set before executing and reset afterwards. It is set even if execute
        // then rejects the query.
        setQueryOption(QueryOption.NO_RESULT, "true");

        ResultSet rs = null;
        try {
            // The result is not needed, so it is always closed. If execute throws, rs stays null
            // and nothing is closed.
            rs = execute();
        } finally {
            if (rs != null) {
                rs.close();
            }
            setQueryOption(QueryOption.NO_RESULT, "false");
        }
    }

    /**
     * Provide a specific action, such as an update, to the resource using the specified
     * InputStream.
     *
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     */
    public final void executeUpdate(InputStream input)
            throws XQLException {

        setQueryOption(QueryOption.NO_RESULT, "true");

        ResultSet rs = null;
        try {
            // Same contract as executeUpdate(): results are suppressed and discarded. A null
            // stream is rejected by execute(InputStream) after the option is already set.
            rs = execute(input);
        } finally {
            if (rs != null) {
                rs.close();
            }
            setQueryOption(QueryOption.NO_RESULT, "false");
        }
    }

    /**
     * Provide a specific action, such as an update, to the resource using the specified
     * array of InputStreams.
     *
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     */
    public final void executeUpdate(InputStream[] inputStreams)
            throws XQLException {

        setQueryOption(QueryOption.NO_RESULT, "true");

        ResultSet rs = null;
        try {
            // Same contract as executeUpdate(), with a null or empty array rejected by
            // execute(InputStream[]).
            rs = execute(inputStreams);
        } finally {
            if (rs != null) {
                rs.close();
            }
            setQueryOption(QueryOption.NO_RESULT, "false");
        }
    }

    //
    // Unsupported Methods
    // -----------------------------------------------------------------------
    // These methods should never be called as the prepared statement cannot
    // be edited by the user.
    //

    /**
     * This method is not implemented.
     *
     * @throws UnsupportedOperationException The statement cannot be changed for prepared queries.
     */
    public ResultSet execute(String statement)
            throws XQLException {
        // The statement-taking overloads ignore their arguments and always throw an unchecked
        // exception, so only the query given at construction can run.
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }

    /**
     * This method is not implemented.
     *
     * @throws UnsupportedOperationException The statement cannot be changed for prepared queries.
     */
    public ResultSet execute(String statement, InputStream inputStream)
            throws XQLException {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }

    /**
     * This method is not implemented.
     *
     * @throws UnsupportedOperationException The statement cannot be changed for prepared queries.
     */
    public ResultSet execute(String statement, InputStream[] inputStreams)
            throws XQLException {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }

    /**
     * This method is not implemented.
     *
     * @throws UnsupportedOperationException The statement cannot be changed for prepared queries.
     */
    public void executeUpdate(String statement)
            throws XQLException {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }

    /**
     * This method is not implemented.
     *
     * @throws UnsupportedOperationException The statement cannot be changed for prepared queries.
     */
    public void executeUpdate(String statement, InputStream inputStream)
            throws XQLException {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }

    /**
     * This method is not implemented.
     *
     * @throws UnsupportedOperationException The statement cannot be changed for prepared queries.
     */
    public void executeUpdate(String statement, InputStream[] inputStreams)
            throws XQLException {
        throw new UnsupportedOperationException("Query statement cannot be changed for prepared queries.");
    }




}
