/*
 * Runs stored procedures as statements: the procedure name is fixed when the object is built and
 * passed to the parent as its query text, with the callable interaction kind. Every execute and
 * executeUpdate overload that takes a new query string throws UnsupportedOperationException
 * instead.
 */
package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remotetlapi.xql.CallableStatement;
import com.drabenix.remotetlapi.xql.ResultSet;
import com.drabenix.remotetlapi.xql.XQLException;

import java.io.InputStream;

import javax.resource.cci.Interaction;

public class CallableStatementImpl extends PreparedStatementImpl implements CallableStatement
{
	CallableStatementImpl (ConnectionImpl connection, Interaction interaction, String storedProcedureName)
	{
		// EISInteractionSpec.CALLABLE_QUERY picks the callable interaction kind, and
		// storedProcedureName fills the slot where the parent keeps query text.
		super ( connection, interaction, EISInteractionSpec.CALLABLE_QUERY, storedProcedureName );
	}
	/**
	 * These overloads are final, so subclasses cannot bring back query replacement. They throw
	 * before looking at any argument, so even a null query gets UnsupportedOperationException
	 * rather than NullPointerException.
	 */
	public final ResultSet execute(String xqStringQuery)
		throws XQLException
	{
		throw new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
	}
	public final ResultSet execute(String xqStringQuery, InputStream is)
		throws XQLException
	{
		throw new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
	}
	public final ResultSet execute(String xqStringQuery, InputStream[] isa)
		throws XQLException
	{
		throw new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
	}
	public final void executeUpdate(String xqStringStatement)
		throws XQLException
	{
		throw new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
	}
	public final void executeUpdate(String xqStringStatement, InputStream is)
		throws XQLException
	{
		throw new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
	}
	public final void executeUpdate(String xqStringStatement, InputStream[] isa)
		throws XQLException
	{
		throw new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
	}
}
