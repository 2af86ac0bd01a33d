package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnknownOwnerException;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData;
import com.drabenix.server.dataobjects.sql.SQLStorageData;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Securable;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.util.ntask.Worker;
import com.drabenix.xml.io.OutputSequence;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/** Implementation class for DataManagers.
 *	<P>
 */
public class DataManager implements DataManagerConstants {
	
	private static final boolean[] LOCK_CONNECTION = new boolean[0];
	private static final PrepareQuery m_prepareQuery = new PrepareQuery();
	
	private static final boolean PRINT_QUERY_RESULTS;
	
	private final Processor m_processor = ProcessorFactory.getProcessorFactory().createProcessor(
			"DataManager.Processor[" + UNIQUE_ID++ + "]", processor_context);
	
	private final class DMWorker implements Worker {
		final ResultSet m_results;
		final HashMap m_context;
		Connection m_cxn;
		
		DMWorker(final ResultSet results, final HashMap context, 
				 final Connection cxn) {
			m_results = results;
			m_context = context;
			m_cxn = cxn;
		}
		
		public void execute() {
			Thread.currentThread().setName(
		    "DataManagerWorker[" + WORKER_ID + "]");
			
			synchronized(LOCK_CONNECTION) {
				try {
					getDocumentStreams(m_results, m_context, m_cxn);
				} catch (BusinessObjectException re) {
					throw new RuntimeException(re);
				} finally {
					try {
						m_results.close();
					} catch (XQLException e) {}
				}
			}
		}
	}
	
	/* save a set of permissions properties on a database object owned by 
	 * a Securable (such as a Database or Collection)
	 */
	public final void savePermissionsByGroup(final Securable owner, 
		   final String groupID, final java.util.Properties permissions) 
	throws BusinessObjectException {
		final BusinessObject businessObject = (BusinessObject)owner;
		String s;
		PreparedStatement ps = null;
		Connection cxn = null;
		try {
			if(owner instanceof Database) {
				Database database = (Database)owner;
				s = constructURI(database.getId(), null, null);
			} else if(owner instanceof Collection){
				Collection collection = (Collection)owner;
				s = constructURI(collection.getParentDatabase().getId(), 
								 collection.getId(), null);
			} else  {
				UnknownOwnerException uoe = new UnknownOwnerException();
				uoe.setArguments(owner.getClass().toString());
				throw new BusinessObjectException(uoe);
			}
										 
			final String query = m_prepareQuery.prepare("update-permissions-by-group");	
			
			synchronized(LOCK_CONNECTION) {
				try {
					cxn = getPeerConnection(this);
					ps = cxn.createPreparedStatement(query);

					Enumeration permissionNames = permissions.propertyNames();
					boolean setToNull = true;
					while(permissionNames.hasMoreElements()) {
						String permission = (String)permissionNames.nextElement();
						if(permissions.getProperty(permission).equalsIgnoreCase("true")) {
							ps.addStringVariable("type", permission);
							setToNull = false;	
						}
					}

					if(setToNull)
						ps.setStringVariable("type",null);   //remove all permission settings

					ps.setStringVariable("uri", s);
					ps.setStringVariable("groups", groupID);
					
					if(PRINT_QUERY_RESULTS) {
						ps.execute();
						drainToCheckForException(ps.getResultSet(), query);
					} else {
						ps.executeUpdate();
					}

					//if additional query warnings were returned, add them to the businessObject
					addWarningToBusinessObject(ps,businessObject);
				} catch (XQLException e){
					throw (new BusinessObjectException(e)); 
				} finally {
					closeStatement(ps);
					closeConnection(cxn);
				}
			}
		} catch (ClassCastException e){
			throw (new BusinessObjectException(new ImplRequiredException(e))); 
		}
	}
	
	/* create a User Object by name, and then read it's User info */
	public final User loadUser(String userId) throws BusinessObjectException {
		final String query = m_prepareQuery.prepare("read-user");
		Statement ps = null;
		Connection cxn = null;
		UserImpl impl;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("user-id", "xs:string", userId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				final UserDescriptor dataObject = DataObjectFactory.createUserDescriptor(rs);
				logDataObject(query, dataObject);
					impl = new UserImpl(userId, this);
					impl.setDataObject(dataObject);
				impl.setPassword("<<<<>>>>");
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No User found with name: " + userId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}

		return impl;
	}
	
	/* create a Group Object by name and read it's Group info */
	public final Group loadGroup(String groupId) throws BusinessObjectException {
		final String query = m_prepareQuery.prepare("read-group");
		Statement ps = null;
		Connection cxn = null;
		GroupImpl impl;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("group-id", "xs:string", groupId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				final GroupDescriptor dataObject = DataObjectFactory.createGroupDescriptor(rs);
				logDataObject(query, dataObject);
					impl = new GroupImpl(groupId, this);
					impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No Group found with name: " + groupId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}

		return impl;
	}

	/* create a Database Object by name and read it. */
	public Database loadDatabase(String databaseId) throws BusinessObjectException {
		final String query = m_prepareQuery.prepare("read-database");
		Statement ps = null;
		Connection cxn = null;
		DatabaseImpl impl;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", databaseId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				final DatabaseDescriptor dataObject = DataObjectFactory.createDatabaseDescriptor(rs);
				logDataObject(query, dataObject);
					impl = new DatabaseImpl(databaseId, this);
					impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No Database found with name: " + databaseId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return impl;
	}

	public TypedArrayList getJavaFunctionInfo() throws BusinessObjectException {
		Statement ps = null;
		Connection cxn = null;
		final String query = m_prepareQuery.prepare("list-java-functions");
		final JFPipe pipe;
		try {
			pipe = new JFPipe();
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			final ResultSetImpl results = (ResultSetImpl)ps.execute(query);
			if(results.next()) {
				results.processOutputSequence(pipe);
			}
		} catch(XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		return pipe.getStore();
	}
	
	// {{{ Stored Procedure Save and Delete
	public void getStoredProcedureList(final OutputSequence pipe) 
	throws BusinessObjectException {
		Statement ps = null;
		Connection cxn = null;
		final String query = m_prepareQuery.prepare("list-storedprocs");
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			final ResultSetImpl results = (ResultSetImpl)ps.execute(query);
			if(results.next()) {
				results.processOutputSequence(pipe);
			}
		} catch(XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
	}
	public void saveStoredProcedure(final String procID, final String proc) 
	throws BusinessObjectException {
		Statement ps = null;
		final String query = m_prepareQuery.prepare("save-storedproc");
		Connection cxn = null;
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			ps.setVariable("name", "xs:string", procID);
			ps.setVariable("query", "xs:string", proc);
			ps.executeUpdate(query);
		} catch (XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
	}
	public void deleteStoredProcedure(final String procID) 
	throws BusinessObjectException {
		Statement ps = null;
		final String query = m_prepareQuery.prepare("delete-storedproc");
		Connection cxn = null;
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			ps.setVariable("name", "xs:string", procID);
			final ResultSet rs = ps.execute(query);
			if(rs.next()) {
				System.out.println("Result is: " + rs.getString());
			} else {
				throw (new BusinessObjectException("NO RESULT"));
			}
			rs.close();
		} catch (XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
	}
	
	// }}}

	// {{{ Collection Loading 
	public Collection loadCollection(Database parentDatabase, String collectionId, 
			boolean isRefresh) throws BusinessObjectException {
		CollectionImpl impl;
		final Collection retVal;
		final String query = m_prepareQuery.prepare("read-collection");
		Statement ps = null;
		Connection cxn = null;
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("parent-database", "xs:string", parentDatabase.getId());
				ps.setVariable("name", "xs:string", collectionId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";

				final CollectionDescriptor dataObject = DataObjectFactory.createCollectionDescriptor(rs);
				logDataObject(query, dataObject);
				if((Object)dataObject.getStorageData() instanceof SQLStorageData) {
					impl = new SQLCollectionImpl(collectionId, parentDatabase, this);
					if(isRefresh) {
						retVal = impl;
					} else {
						retVal = new SQLCollectionProxy(collectionId, parentDatabase, impl);
					}
				} else {
					impl = new NativeCollectionImpl(collectionId, parentDatabase, this);
					if(isRefresh) {
						retVal = impl;
					} else {
						retVal = new NativeCollectionProxy(collectionId, parentDatabase, impl);
					}
				}
				impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No Collection found with name: " + collectionId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return retVal;
	}


	//{{{ countDocuments() - find the number of documents in a collection
	/** load the total number of documents in a collection
	 *
	 *	@param collection - a Collection to count documents in
	 *
	 *	@return the number of documents in the collection
	 */
	public final int countDocuments(final Collection collection) 
	throws BusinessObjectException {
		String query = m_prepareQuery.prepare("count-documents");
		Statement ps = null;
		Connection cxn = null;
		query = setCollectionURIInQuery(query, collection);
		synchronized (LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				final InputStream resultStream = processResultSet(query, rs, false);
				
				final byte[] result = com.drabenix.util.io.StreamHelper.copy(resultStream);
				final String resultString = new String(result, "UTF-8");
				return(Integer.parseInt(resultString));
			} catch (Exception xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}
	//}}} countDocuments()
	//}}}

	// {{{ DataSource Loading and Creating (Native/JDBC/Other)
	public com.drabenix.tlapi.boa.DataSource loadDataSource(String dataSourceId, 
	                        Adapter parent) throws BusinessObjectException {
		DataSourceImpl impl;
		final String query = m_prepareQuery.prepare("read-datasource");
		Statement ps = null;
		Connection cxn = null;

		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", dataSourceId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				final DatasourceDescriptor dataObject = DataObjectFactory.createDatasourceDescriptor(rs);
				logDataObject(query, dataObject);
				if(dataObject.getInstanceData() == null ||
					(Object)dataObject.getInstanceData() instanceof TLXDatasourceInstanceData) {
						if(parent == null) {
							parent = new AdapterProxy("Native");
						}
						impl = new NativeDataSourceImpl(dataSourceId, parent, this, null, null);
				} else if(dataObject.getInstanceData() == null || 
					(Object)dataObject.getInstanceData() instanceof SQLDatasourceInstanceData) {
						if(parent == null) {
							parent = new AdapterProxy("JDBC");
						}
						impl = new SQLDataSourceImpl(dataSourceId, parent, this);
				} else {
					if(parent == null) {
						parent = new AdapterProxy("Unknown");
					}
					impl = new MiscDataSourceImpl(dataSourceId, parent, this);
				}
				((AdapterProxy)parent).setDataManager(this);
				impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No DataSource found with name: " + dataSourceId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return impl;
	}
	// }}} End DataSource Loading and Creating
	
	// {{{ Loading a Document

	public Document loadDocument(Collection parentCollection, String documentId,
			boolean isBinary) throws BusinessObjectException {
		String uri = constructURI(parentCollection.getParentDatabase().getId(),
								  parentCollection.getId(), 
								  documentId);
		
		String[] vars = {uri};
		DocumentImpl impl;
		Statement ps = null;
		Connection cxn = null;
		String query = m_prepareQuery.prepare("read-document", vars, null);

		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				InputStream resultStream = processResultSet(query, rs, true);
				boolean isEmpty = (resultStream instanceof java.io.ByteArrayInputStream &&
						resultStream.available() == 0);
				impl = new DocumentImpl(documentId, parentCollection, this, isEmpty);
				DocumentInputStream stream = new DocumentInputStream(resultStream,
																	 ps);
				impl.setDataStream(new ByteArrayInputStream(
										com.drabenix.util.io.StreamHelper.copy(stream)));
			} catch(java.io.IOException ioe) {
				throw new BusinessObjectException(ioe);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				if(ps != null) {
					closeStatement(ps);
					closeConnection(cxn);
				}
			}
		}
		impl.setWhitespaceSpec("unspecified");
		return impl;
	}
	//}}} End Loading a Document
	
	//{{{ loadDocuments()
	/**  Load multiple documents
	 *
	 *	@param Collection parentCollection - Collection to search in
	 *	@param String[] documentId - the IDs of the documents to load
	 *
	 *	@return the loaded documents
	 */
	public Document[] loadDocuments(Collection parentCollection, 
			String[] documentId) throws BusinessObjectException {
		int docCount = documentId.length;
		DocumentImpl[] impl = new DocumentImpl[docCount];
		
		String query = buildLoadDocumentsQuery(parentCollection, documentId);
		
		Statement ps = null;
		Connection cxn = null;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();

				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				
				int index = 0;
				DocumentInputStream stream;
				InputStream resultStream;
				DocumentImpl doc;
				while (rs.next()) {
					resultStream = processResultSet(query, rs, true);
					boolean isEmpty = (resultStream instanceof java.io.ByteArrayInputStream &&
						resultStream.available() == 0);
					doc = new DocumentImpl(documentId[index], parentCollection, this, isEmpty);
					stream = new DocumentInputStream(resultStream, ps);
					doc.setDataStream(stream);
					doc.setWhitespaceSpec("unspecified");
					impl[index] = doc;
					index++;
				}
			} catch (java.io.IOException ioe) {
				throw new BusinessObjectException(ioe);
			} catch (XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return(impl);
	}
	//}}} End loadDocuments()
	
	private String buildLoadDocumentsQuery(Collection parentCollection, 
		String[] documentId) throws BusinessObjectException {
		
		int docCount = documentId.length;
		UnsyncStringBuffer bufferedQuery = new UnsyncStringBuffer(docCount);
		
		final String dbID = parentCollection.getParentDatabase().getId();
		final String collID = parentCollection.getId();
		String[] vars;
		String uri;
		for(int i=0; i < docCount; i++) {
			if(i > 0) {
				bufferedQuery.append(",");
			}
			uri = constructURI(dbID, collID, documentId[i]);
			vars = new String[] { uri };
			bufferedQuery.append(m_prepareQuery.prepare("read-document", vars, null));
		}
		return(bufferedQuery.toString());
	}

	// {{{ loadDocument with OutputSequence for streaming results
	/** streaming load single document
	 *
	 *	@param Collection parentCollection - Collection to search in
	 *	@param String documentId - document id 
	 *
	 *	@return the document, whose content is written to the given sequence
	 */
	public final Document loadDocument(Collection parentCollection,
			String documentId, boolean isBinary, 
			OutputSequence sequence) throws BusinessObjectException {
		String uri = constructURI(parentCollection.getParentDatabase().getId(),
								  parentCollection.getId(), 
								  documentId);
		
		String[] vars = {uri};
		DocumentImpl impl;
		Statement ps = null;
		Connection cxn = null;
		String query = m_prepareQuery.prepare("read-document", vars, null);

		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				final ResultSetImpl rs =
					(ResultSetImpl)ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
					
				impl = new DocumentImpl(documentId, parentCollection, this, 
										sequence, false);
					
				rs.next();
				rs.processOutputSequence(sequence);

			} catch (java.lang.Exception ioe) {
				throw(new BusinessObjectException(ioe)); 
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return(impl);
	}
	//}}} End loadDocument

	//{{{ loadDocuments(); - PIPE OPERATIONS
	/** load multiple streaming documents
	 *
	 *	@param Collection parentCollection - parent collection to search in
	 *	@param String[] documentID - document ID's to search for
	 *	@param HashMap context - a HashMap the fields that represent properties 
	 *							for the documents returned from this method
	 *
	 *	@return DataReport instance which packages the results along with any
	 *	metadata the server returns along with those results (such as notices
	 *	about corrupt/missing documents/
	 */
	public final DataReport loadDocuments(Collection parentCollection, 
			String[] documentID, HashMap context) throws BusinessObjectException {
		final int docCount = documentID.length;
		final String dbID = parentCollection.getParentDatabase().getId();
		final String collID = parentCollection.getId();
		Statement ps = null;
		Connection cxn = null;
		
		DataReport report = null;
		
		try {
			synchronized(LOCK_CONNECTION) {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();

				//set the documentID's as uris in the query
				String uri;
				for(int i=0; i < docCount; i++) {
					uri = constructURI(dbID, collID, documentID[i]);
					if(i == 0) {
						ps.setStringVariable("document-uri",uri);
					} else {
						ps.addStringVariable("document-uri",uri);
					}
				}
		
				// set the error report level
				final boolean stopOnError = 
					((Boolean)context.get("stopOnError")).booleanValue();

				final String stopOnErrorFlag = (stopOnError ? "errors_only" : "nothing");
				ps.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, stopOnErrorFlag);
	
				final String[] vars = {Integer.toString(docCount) };
				final String query = m_prepareQuery.prepare("read-document_streams", vars, null);

				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";

				final boolean pipe = ((Boolean)context.get(Collection.FIELD_PIPE_ONLY)).booleanValue();

				if(pipe) {
					m_processor.execute( new DMWorker(rs, context, cxn) );
				} else {
					report = getDocumentStreamsFromResultSet(rs, parentCollection);
					context.put(Collection.FIELD_STATEMENT_REF, ps);
				}
			} // synch
		} catch (Exception ioe) {
			throw new BusinessObjectException(ioe); 
		} // catch
	
		return(report);
	}
	//}}} End loadDocuments()

}
