package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.tlapi.xql.impl.StatementImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSourceStream;
import com.drabenix.xquery.io.QueryIOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Each operation takes LOCK_CONNECTION, obtains a peer connection, binds variables, and runs a
 * prepared query template. It attaches warnings to the affected business object, closes the
 * statement and connection in finally, and wraps XQLException in BusinessObjectException.
 */
public class DataManager implements DataManagerConstants
{
	/**
	* Delete the DataSource from the Adapter's list of data sources. The data source is
	* identified by the DataSource's ID.
	*
	* @param dataSource will be deleted.
	*/
	public void deleteDataSource(com.drabenix.tlapi.boa.DataSource dataSource) throws BusinessObjectException
	{
		// Query text is prepared outside the lock. Only execution needs the connection.
		String query;
		query = m_prepareQuery.prepare("delete-datasource");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		// LOCK_CONNECTION is static, so this serializes connection use across all DataManager
		// instances.
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", dataSource.getId());
				ps.setVariable("parent", "xs:string", dataSource.getParentAdapter().getId());

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					// When PRINT_QUERY_RESULTS is set, the result is drained so that errors in it
					// surface as exceptions. Otherwise executeUpdate is used and no result is
					// read.
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				// Warnings are attached to the business object only after the query succeeds.
				addWarningToBusinessObject(ps, dataSource);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				// The statement is closed before its connection, even when the query fails.
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}
	/**
	* Delete the particular document from the collection. The id for the document is used to identify
	* the document.
	* @param document The document object to be deleted.
	*/
	public void deleteDocument(Collection parentCollection, Document document) throws BusinessObjectException
	{
		try
		{
			// Any ClassCastException in this block is rethrown as an ImplRequiredException inside
			// a BusinessObjectException.
			String uri = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), document.getId());
			String [] vars = new String[]{ uri };
			String query = m_prepareQuery.prepare("delete-document", vars, null);

			synchronized (LOCK_CONNECTION)
			{
				Statement ps = null;
				Connection cxn = null;
				try
				{
					cxn = getPeerConnection(this);
					ps = cxn.createStatement();
					ps.setVariable("document-uri", "xs:string", uri);
					if (PRINT_QUERY_RESULTS)
					{
						ps.execute(query);
						drainToCheckForException(ps.getResultSet(), query);
					}
					else
					{
						ps.executeUpdate(query);
					}
					addWarningToBusinessObject(ps, parentCollection);
				}
				catch (XQLException xe)
				{
					throw new BusinessObjectException(xe);
				}
				finally
				{
					closeStatement(ps);
					closeConnection(cxn);
				}
			}
		}
		catch (java.lang.ClassCastException cce)
		{
			throw new BusinessObjectException(new ImplRequiredException(cce));
		}
	}

	/**
	* Multi delete the documents. Returns an empty report if no documents are given.
	* @param context Parameters for this method. HashMap containing command arguments.
	*/
	public final DataReport deleteDocuments(
			Document[] document,
			Collection parentCollection,
			HashMap context)
			throws BusinessObjectException
	{
		DataReport report = null;

		// A null or empty array returns at once, without taking the lock or opening a connection.
		if (document == null || document.length == 0)
		{
			// Return empty data report.
			return new DataReport(new Document[0], new DataReport.ErrorReport());
		}
		else
		{
			int docCount = document.length;
			Statement ps = null;
			Connection cxn = null;

			synchronized (LOCK_CONNECTION)
			{
				try
				{
					cxn = getPeerConnection(this);
					ps = cxn.createStatement();
					String dbID = parentCollection.getParentDatabase().getId();
					String collID = parentCollection.getId();
					String uri;
					// The first URI replaces any earlier "document-uri" value and later ones are
					// appended. This builds one sequence of docCount URIs for a single query.
					for (int i = 0; i < docCount; i++)
					{
						uri = constructURI(dbID, collID, document[i].getId());
						// If this is the first document delete, don't append to the string,
						// just set it.
						if (i == 0)
							ps.setStringVariable("document-uri", uri);
						else
							ps.addStringVariable("document-uri", uri);
					}
					// context must map "stopOnError" to a Boolean. A missing key throws
					// NullPointerException and another type throws ClassCastException, neither
					// wrapped. true maps to "errors_only" and false to "nothing".
					boolean stopOnError = ((Boolean) context.get("stopOnError")).booleanValue();
					String stopOnErrorFlag = stopOnError ? "errors_only" : "nothing";
					ps.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, stopOnErrorFlag);
					// The document count is substituted into the query template and must match the
					// number of URIs bound above.
					String[] vars = new String[] { Integer.toString(docCount) };
					String query = m_prepareQuery.prepare("delete-documents", vars, null);
					ResultSet rs = ps.execute(query);					
					report = processResultSetDelete(rs);
					addWarningToBusinessObject(ps, parentCollection);
				}
				catch (XQLException xe)
				{
					throw new BusinessObjectException(xe);
				}
				finally
				{
					closeStatement(ps);
					closeConnection(cxn);
				}
			}
			// If processResultSetDelete returns null, a report with docCount Boolean slots is
			// built and filled by init().
			return (report != null) ? report : new DataReport(new Boolean[docCount], new DataReport.ErrorReport()).init();
		}
	}

	/**
	* Deletes all of the documents from the collection
	*/
	public final void deleteAllDocuments(Collection parentCollection) throws BusinessObjectException
	{
		Statement ps = null;
		Connection cxn = null;
		
		// A null document id makes constructURI produce the collection URI.
		String collectionURI = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), null);
		String query = m_prepareQuery.prepare("delete-all-documents", null);

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", collectionURI);		
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, parentCollection);
			}
			catch (Exception e)
			{
				throw new BusinessObjectException(e);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	 * Determine if a collection contains a particular document.
	 */
	public final boolean containsDocument(Collection parentCollection, String documentId) throws BusinessObjectException
	{
		Statement ps = null;
		Connection cxn = null;
		boolean containsDocument = false;

		String documentURI = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), documentId);
		ResultSet rs;
		String query = m_prepareQuery.prepare("contains-document", null);

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("document-uri", "xs:string", documentURI);
				rs = ps.execute(query);
				// The assertion is checked only when assertions are enabled.
				assert rs != null : "Error: the result set should not be NULL.";
				// false selects the non-streaming form of the result. The whole value is read into
				// a string below.
				InputStream inputStream = processResultSet(query, rs, false);

				//----------------------------------------------------------------------------------
				// Add Warnings to the DataManager and close all open objects.
				//----------------------------------------------------------------------------------
				addWarningToBusinessObject(ps, parentCollection);
				
				// The value follows an eight-character opening tag.
				String rawReturnValue = StreamHelper.copyToString(inputStream);
				// Boolean.valueOf yields true only for "true" in any letter case, so any other
				// text reads as false. For example, if the eight-character opening tag is followed
				// by "true<", the slice runs from index 8 to 12 and gives "true". If no '<'
				// follows index 8, indexOf returns -1 and substring throws.
				String returnValue = rawReturnValue.substring(8, rawReturnValue.indexOf('<', 8));
				containsDocument = ((Boolean)Boolean.valueOf(returnValue)).booleanValue();
			}
			catch (java.io.IOException e)
			{
				throw new BusinessObjectException(e);
			}
			catch (XQLException e)
			{
				throw new BusinessObjectException(e);
			}
			catch (ClassCastException e)
			{
				throw new BusinessObjectException(new ImplRequiredException(e));
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return containsDocument;
	}

	/**
	* Not supported; does nothing.
	*/
	public void deleteAdapter()
	{
	}

	/**
	* Remove a path alias from the Adapter's list of path aliases. The path alias
	* is identified by the pathAlias's ID.
	*
	* @param pathAlias will be deleted.
	*/
	public void deletePathAlias(PathAlias pathAlias) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("delete-path-alias");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("pathAliasId", "xs:string", pathAlias.getId());

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, pathAlias);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Add the group(s) to the user object. The groups groupId is used to identify the group
	*
	* @param user The user object.
	* @param groups The list of group objects to be added
	*/
	public void addGroupsToUser(User user, TypedArrayList groups) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("add-group-to-user");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		PreparedStatement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				// The query text is given when the statement is created. addVariable below appends
				// each id to the "groups" sequence.
				ps = cxn.createPreparedStatement(query);
				ps.setVariable("user-id", "xs:string", user.getId());
				String id;
				for (int i=0; i< groups.size(); i++)
				{
					// Every element must be a Group, or a ClassCastException escapes unwrapped.
					// With an empty list, "groups" is never bound.
					id = ((Group)groups.get(i)).getId();
					ps.addVariable("groups", "xs:string*", id);
				}

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute();
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate();
				}
				addWarningToBusinessObject(ps, user);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Remove the groups from the user. The group id is used to identify the group.
	*
	* @param user The user object.
	* @param groupIds The ids of the groups to be removed
	*/
	public final void removeGroupsFromUser(User user, String[] groupIds) throws BusinessObjectException
	{
		// if one of the groups fails to be removed (because the user isn't a member) still try to
		// remove the others, hold on to the first failure and report it at the end
		// to do: could make synchronize a little more efficient by locking the entire method and not
		// call removeGroupFromUser() once per group.
		BusinessObjectException boe = null;
		// An empty array does nothing. Each group is removed under its own lock acquisition, so
		// other callers may interleave between groups. Only the first failure is rethrown and
		// later ones are dropped.
		for (int i = 0; i < groupIds.length; i++)
		{
			try
			{
				removeGroupFromUser(user, groupIds[i]);
			}
			catch (BusinessObjectException bobx)
			{
				if (boe == null)
				{
					boe = bobx;
				}
			}
		}

		if (boe != null)
		{
			throw boe;
		}
	}

	private void removeGroupFromUser(User user, String groupId) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("remove-group-from-user");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("user-id", "xs:string", user.getId());
				// A single id is bound under the sequence type xs:string*.
				ps.setVariable("groups", "xs:string*", groupId);

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, user);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	*	kill an active session
	*/
	public final void killActiveSession(String sessionId) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("kill-active-session");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				// The declared type xs:string? allows the session id to be an empty sequence.
				ps.setVariable("session-id", "xs:string?", sessionId);

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Adds an entity reference for either DTD or XSD validation
	* @param collection bo for the current collection
	* @param type type of the referencing document DTD or XSD
	* @param uri the resolvable uri for the document
	*/
	public final void addValidatingDocument(
		Collection collection,
		String type,
		String uri)
		throws BusinessObjectException
	{
		Statement ps = null;
		Connection cxn = null;

		// obtain the query
		String query;
		// The match is case-sensitive. Any type other than "schema", including "xsd", takes the
		// DTD query, and a null type throws NullPointerException.
		if (type.equals("schema"))
		{
			query = m_prepareQuery.prepare("add-validating-xsd");
		}
		else
		{
			query = m_prepareQuery.prepare("add-validating-dtd");
		}

		// perform the operation
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				String collectionURI = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
				ps.setVariable("uri", "xs:string", collectionURI);
				ps.setVariable("version", "xs:integer", null);
				if (type.equals("schema"))
				{
					ps.setVariable("schema-uri", "xs:string", uri);
				}
				else
				{
					ps.setVariable("dtd-uri", "xs:string", uri);
				}
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, collection);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Kill all active sessions
	*/
	public final void killAllSessions() throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("kill-active-sessions");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				// This uses the held m_xqlConnection rather than a peer connection, and only the
				// statement is closed afterwards.
				ps = m_xqlConnection.createStatement();

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
			}
		}
	}

	public final Document executeQuery(String statement, OutputSequence sequence) throws BusinessObjectException
	{
		Connection cxn = null;
		StatementImpl ps = null;
		DocumentImpl impl;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = (StatementImpl)cxn.createStatement();

				//----------------------------------------------------------------------------------
				// Set the query options selected by the user.
				//----------------------------------------------------------------------------------
				Enumeration enumeration = _QueryOptions.keys();
				while (enumeration.hasMoreElements())
				{
					// The keys of _QueryOptions are the option entries themselves. Only active
					// entries are applied.
					AbstractQueryOptionFactory.QueryOptionEntry entry = (AbstractQueryOptionFactory.QueryOptionEntry)enumeration.nextElement();
					if (entry.isActive())
					{
						ps.setQueryOption(entry.getQueryOption(), entry.getSelection());
					}
				}

				String query;
				// A non-null version is prepended as a version declaration ending in ';', directly
				// followed by the statement text.
				String version = getXQVersionSpec();
				if (version != null)
					query = new StringBuffer().append("xquery version ").append(version).append(";").append(statement).toString();
				else
					query = statement;

				// create a result bo
				ResultSetImpl rs = (ResultSetImpl)ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";

				// With an output sequence, results are pushed into it and the statement is closed
				// in finally. Without one, the statement is handed to DocumentInputStream and
				// finally does not close it.
				if (sequence != null)
				{
					impl = new DocumentImpl(statement, this, sequence, false);
					// is this result set open?
					if (rs.next())
						rs.processOutputSequence(sequence);
					else
						sequence.setComplete();
				}
				else
				{
					// create a result bo
					InputStream resultStream = processResultSet(statement, rs, true);
					// if we have a zero-length stream, we've got an empty result set
					boolean isEmpty =
						(resultStream instanceof ByteArrayInputStream && resultStream.available() == 0);
					impl = new DocumentImpl(statement, this, sequence, isEmpty);
					impl.setDataStream(new DocumentInputStream(resultStream, ps));
				}				
			}
			catch (java.io.IOException ioe)
			{
				throw new BusinessObjectException(ioe);
			}
			catch (Exception xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				// The statement stays open in the stream path because the returned document reads
				// through it. The connection is not closed in this overload.
				if (sequence != null) closeStatement(ps);
			}
		}
		return impl;
	}

	public final Document executeQuery(String statement, OutputSequence sequence, QueryContext context) throws BusinessObjectException
	{
		StatementImpl ps = null;
		ResultSetImpl rs = null;
		Connection cxn = null;
		DocumentImpl impl;
		// This overload runs without LOCK_CONNECTION, unlike the other methods here.
		try
		{
			cxn = getPeerConnection(this);
			ps = (StatementImpl)cxn.createStatement();
			Iterator boundVariable = context.getBindings();

			OutputSequenceSerializer outputSequenceSerializer = null;
			ByteArrayOutputStream byteArrayOutputStream = null;

			while (boundVariable.hasNext())
			{
				ExternalVariable currVar = (ExternalVariable) boundVariable.next();

				String stringValue;
				InputSequence inputSequence;
				SequenceType sequenceType = currVar.getType();

				if (sequenceType.isNode() || sequenceType.mayBeMultiple())
				{
					// The serializer and its buffer are created once, on the first node or
					// multi-valued variable, and reused for later ones. The reset clears the
					// buffer so each variable holds only its own value.
					if (outputSequenceSerializer == null)
					{
						byteArrayOutputStream = new ByteArrayOutputStream();

						outputSequenceSerializer = new OutputSequenceSerializer(byteArrayOutputStream, "UTF-8");
					}
					else
					{
						byteArrayOutputStream.reset();
					}

					inputSequence = (InputSequence) currVar.getValue();

					do
					{
						// Each sequence in the value is serialized in turn, with a zero byte
						// between sequences and none after the last. For example, two sequences A
						// and B become "A", 0, "B" in the buffer.
						inputSequence.storeAll(outputSequenceSerializer, 0);

						outputSequenceSerializer.setComplete(); // this is by design

						// if there are more sequences to be serialized, write delimiter
						if (inputSequence.hasNext()) byteArrayOutputStream.write(0);
					} while (inputSequence.next());
					stringValue = byteArrayOutputStream.toString("UTF-8");
				}
				else
				{
					// Single atomic values are passed as their string form.
					stringValue = (String) ((TypedValue)currVar.getValue()).asString();
				}

				// Variables are bound by their Clark-form name, {namespace}local, with the type
				// text taken from the declared sequence type.
				ps.setVariable(
					currVar.getName().getClarkForm().toString(),
					currVar.getType().toString(),
					stringValue);
			}

			int streamCount = context.getStreamCount();
			if (streamCount > 0)
			{
				InputStream[] streams = new InputStream[streamCount];
				for (int i = 0; i < streamCount; i++)
				{
					try
					{
						// Streams are collected in index order 0 to streamCount-1 and passed to
						// execute in that order.
						streams[i] = ((InputSourceStream)(Object)context.getStream(i)).getSourceStream();
					}
					catch (java.io.FileNotFoundException e)
					{
						String message = e.getMessage();
						String fileName = null;
						// The file name is the message text before the last '(', or failing that
						// before the last ':'. If neither is present it stays null. For example,
						// "data.xml (No such file or directory)" gives "data.xml " with the
						// trailing space kept.
						if (message.indexOf('(') != -1)
						{
							fileName = (String) message.substring(0, message.lastIndexOf('('));
						}
						else if (message.indexOf(':') != -1)
						{
							fileName = message.substring(0, message.lastIndexOf(':'));
						}

						throw QueryIOException.uriNotLoaded(e, fileName);
					}
					catch (java.io.IOException ex2)
					{
						throw QueryIOException.uriNotLoaded(ex2, ex2.getMessage());
					}
				}
				rs = (ResultSetImpl)ps.execute(statement, streams);
			}
			else
			{
                rs = (ResultSetImpl)ps.execute(statement);
			}
			
			assert rs != null : "Error: the result set should not be NULL.";

			if (sequence != null)
			{
				impl = new DocumentImpl(statement, this, sequence, false);
				if (rs.next())
					rs.processOutputSequence(sequence);
				else
					sequence.setComplete();
			}
			else
			{
				InputStream resultStream = processResultSet(statement, rs, true);
				// if we have a zero-length stream, we've got an empty result set
				boolean isEmpty = (resultStream instanceof ByteArrayInputStream && resultStream.available() == 0);
				impl = new DocumentImpl(statement, this, sequence, isEmpty);
				impl.setDataStream(new DocumentInputStream(resultStream, ps));
			}

			// On success, warnings are read from the result set and logged in chain order.
			XQLWarning warning = rs.getWarnings();
			while (warning != null)
			{
				sendLogWarning(warning, context);
				warning = warning.getNextWarning();
			}
		}
		catch (java.io.IOException ioe)
		{
			throw new BusinessObjectException(ioe);
		}
		catch (Exception xe)
		{
			// Statement warnings are logged on failure. An error while reading them is swallowed
			// so that the original exception is the one rethrown.
			if (ps != null)
			{
				try
				{
					XQLWarning warning = ps.getWarnings();
					while (warning != null)
					{
						sendLogWarning(warning, context);
						warning = warning.getNextWarning();
					}
				}
				catch (Exception xe2)
				{
				}
			}
			throw new BusinessObjectException(xe);
		}
		finally
		{		
			closeResultSet(rs);
			closeStatement(ps);
			closeConnection(cxn);
		}
		return impl;
	}

	// Logs the warning at a level chosen by its message prefix.
	private void sendLogWarning(XQLWarning warning, QueryContext context)
	{
		String message = warning.getMessage();		
		// Messages starting with "[system-general-00001]" log at 16, "[system-general-00002]" at
		// 8, and all others at 4.
		if (message.startsWith("[system-general-00001]"))
			context.log(16, warning.getMessage());
		else if (message.startsWith("[system-general-00002]"))
			context.log(8, warning.getMessage());
		else
			context.log(4, warning.getMessage());			
	}

	//----------------------------------------------------------------------------------------------
	//	Lock guarding connection use
	//----------------------------------------------------------------------------------------------
	private static final boolean[]			LOCK_CONNECTION = new boolean[0];

	//----------------------------------------------------------------------------------------------
	//	XQLConnection
	//----------------------------------------------------------------------------------------------
	private Connection						m_xqlConnection;

	//----------------------------------------------------------------------------------------------
	//	Query preparation
	//----------------------------------------------------------------------------------------------
	private static final PrepareQuery		m_prepareQuery = new PrepareQuery();

	//----------------------------------------------------------------------------------------------
	// When set, queries are executed and their results drained to check for errors
	//----------------------------------------------------------------------------------------------
	private static final boolean PRINT_QUERY_RESULTS;

	//----------------------------------------------------------------------------------------------
	//	Query options
	//----------------------------------------------------------------------------------------------
	private final Hashtable					_QueryOptions;

}
