package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.io.StreamHelper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import org.exolab.castor.xml.Marshaller;

/**
 * Connections and statements for peer queries run under the LOCK_CONNECTION monitor; log output is
 * written under the LOCK_LOGWRITER monitor so entries from different threads do not interleave.
 */
public class DataManager implements DataManagerConstants {
	
	private static final boolean[] LOCK_CONNECTION = {};
	private static final PrepareQuery m_prepareQuery = new PrepareQuery();
	
	//this is used to control logging of raw query results 
	private static final boolean PRINT_QUERY_RESULTS;

	private final Hashtable _QueryOptions;
	private static PrintWriter m_logWriter;
	private static final boolean[] LOCK_LOGWRITER = { false };

	/**
	 * Builds the data source descriptor element by element in a fixed order; a null getter result
	 * is appended as the text "null".
	 */
	private static String buildSQLDataSourceConfiguration(SQLDataSource dataSource)
	throws BusinessObjectException {

		StringBuffer buffer = new StringBuffer();
		buffer.append("<instance-data>");
		buffer.append("<database-type>");
		buffer.append(dataSource.getSQLType());
		buffer.append("</database-type>");
		buffer.append("<database-host>");
		buffer.append(dataSource.getHost());
		buffer.append("</database-host>");
		buffer.append("<database-port>");
		buffer.append(dataSource.getPort());
		buffer.append("</database-port>");
		buffer.append("<database-instance-name>");
		buffer.append(dataSource.getDatabaseInstanceName());
		buffer.append("</database-instance-name>");
		buffer.append("<user-name>");
		buffer.append(dataSource.getUserName());
		buffer.append("</user-name>");
		buffer.append("<password>");
		buffer.append(dataSource.getPassword());
		buffer.append("</password>");
		buffer.append("<minimum-connections>");
		buffer.append(dataSource.getMinimumConnectionPoolSize());
		buffer.append("</minimum-connections>");
		buffer.append("<maximum-connections>");
		buffer.append(dataSource.getMaximumConnectionPoolSize());
		buffer.append("</maximum-connections>");
		buffer.append("<inactivity-timeout>");
		buffer.append(dataSource.getInactivityTimeoutLength());
		buffer.append("</inactivity-timeout>");
		buffer.append("</instance-data>");
		return buffer.toString();
		
	}
	
	private String setCollectionURIInQuery(String query, BusinessObject parent)
	throws BusinessObjectException {
		Collection coll = (Collection) parent;
		String parentString = "$parent";
		StringBuffer buff = new StringBuffer();
		String prefix = query.substring(0, query.indexOf(parentString));
		String uri = constructURI(coll.getParentDatabase().getId(), coll.getId(), null);
		String suffix = query.substring(query.indexOf(parentString) + parentString.length());
		buff.append(prefix);
		buff.append("\"");
		buff.append(uri);
		buff.append("\"");
		buff.append(suffix);
		return buff.toString();
	}
	
	/**
	 * Example output: <table-name
	 * table-schema='s'>t</table-name><primary-keys><column>id</column></primary-keys>. The
	 * table-schema attribute is written only when a schema name is set.
	 */
	private static String buildSQLCollectionConfiguration(SQLCollection collection)
	throws BusinessObjectException {

		StringBuffer buffer = new StringBuffer();
		buffer.append("<CollectionStorageData type=\"com.drabenix.server.dataobjects.sql.SQLStorageData\">");
		buffer.append("<table-name ");
		if (collection.getTableSchemaName() != null) {
			buffer.append("table-schema='");
			buffer.append(collection.getTableSchemaName());
			buffer.append("'");
		}
		buffer.append(">");
		buffer.append(collection.getTableName());
		buffer.append("</table-name>");
		buffer.append("<primary-keys>");
		for (int i = 0; i < collection.getPrimaryKeys().length; i++) {
			buffer.append("<column>");
			buffer.append(collection.getPrimaryKeys()[i]);
			buffer.append("</column>");
		}
		buffer.append("</primary-keys>");
		buffer.append("</CollectionStorageData>");
		return buffer.toString();

	}
	
	/**
	 * With result logging on, the query is executed as a query and its rows are drained so they
	 * can be logged. Otherwise it runs as a plain update.
	 */
	final void terminateTransaction(Transaction transaction)
		throws BusinessObjectException {
		
		String query = m_prepareQuery.prepare("terminate-transaction");
		
		Statement ps = null;
		Connection cxn = getPeerConnection(this);
		synchronized(LOCK_CONNECTION) {
		try {
			assert cxn != null;
			ps = cxn.createStatement();
			ps.setVariable("name","xs:string", transaction.getId());
			
			if(PRINT_QUERY_RESULTS) {
				ps.execute(query);
				drainToCheckForException(ps.getResultSet(),query);
			} else {
				ps.executeUpdate(query);
			}
			
			addWarningToBusinessObject(ps, transaction);
		
		} catch (XQLException boe) {
			throw new BusinessObjectException(boe);
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		}
	}
	
	private static String constructURI(String databaseId, String collectionId, String documentId) {
		StringBuffer buffer = new StringBuffer("tig:///");
		
		buffer.append(databaseId);
		if (collectionId != null && collectionId.length() > 0) {
			buffer.append("/");
			buffer.append(collectionId);
			if (documentId != null && documentId.length() > 0) {
				buffer.append("/");
				buffer.append(documentId);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Only the first row is used. When logging, the stream is copied to bytes so it can be logged
	 * and still returned unread. An empty result throws unless emptyResultSetOK, in which case an
	 * empty stream is returned.
	 */
	private InputStream processResultSet(String query, ResultSet rs,
		boolean emptyResultSetOK) throws BusinessObjectException {
		try {
			InputStream is;
			if (rs.next()) {
				is = rs.getBinaryStream();
				if(PRINT_QUERY_RESULTS) {
					byte[] b = StreamHelper.copy(is);
					logResults(query,b);
					is = new ByteArrayInputStream(b);
				}
			} else {
				if (!emptyResultSetOK) {
					throw new BusinessObjectException(
						new ResultNotReturnedException());
				}
				is = new ByteArrayInputStream(new byte[] {});
			}
			return is;
		} catch (IOException ioe) {
			throw new BusinessObjectException(ioe);
		} catch (XQLException xqe) {
			throw new BusinessObjectException(xqe);
		}
	}
	
	/**
	 * One status row per document. Each row adds exactly one entry to the result, so a failure's
	 * index in the error report equals its position in the status array.
	 */
	private DataReport processResultSetDelete(ResultSet rs)
	throws BusinessObjectException {
		String SUCCESS = "success";
		ArrayList results = new ArrayList();
		DataReport.ErrorReport errRpt = new DataReport.ErrorReport();
		int documentIndexer = 0;
		
		try {
			while(rs.next()) {
				String result = rs.getString();
				String statusID = result.substring(0,result.length());
				
				// The match must start past the first character, which holds for any record that
				// begins with '<'.
				boolean success = statusID.indexOf(SUCCESS) > 0;
				int beginAttrib = statusID.indexOf("uri=\"");
				int keySize = "uri=\"".length();
				int endURI = statusID.lastIndexOf('/') -1;
				String uriStr = statusID.substring(beginAttrib + keySize,endURI);
				int beginID = uriStr.lastIndexOf('/');
				String docID = uriStr.substring(beginID + 1,uriStr.length());				
				assert docID.length() > 0 : "invalid/empty Document id";
								
				if(success) {
					results.add(Boolean.TRUE);						
					documentIndexer++;
				} else {
					ResultNotReturnedException noResult = new ResultNotReturnedException();
					noResult.setArguments(docID);
					Integer index = new Integer(documentIndexer++);
					errRpt.addErrorAtIndex(noResult,index);
					results.add(Boolean.FALSE);
				}			
			}
		}catch (XQLException e) {
			throw new BusinessObjectException(e);
		}
		
		Boolean[] status = new Boolean[results.size()];
		results.toArray(status);
		
		return new DataReport(status,errRpt);	
	}	
	
	/**
	 * The context must hold Boolean values under "isBinary" and "whitespace". A failed row leaves
	 * a null slot so that positions line up with the error report indices.
	 */
	private DataReport getDocumentsFromResultSet(ResultSet rs,
												Collection parent,
												HashMap context)
	throws BusinessObjectException {
		String SUCCESS = "success";
		ArrayList resultStreamSet = new ArrayList();
		DataReport.ErrorReport errRpt = new DataReport.ErrorReport();
		int documentIndexer = 0;
		boolean isBinary = ((Boolean) context.get("isBinary")).booleanValue();
		boolean isWhiteSpec = ((Boolean) context.get("whitespace")).booleanValue();
		String whiteSpaceSpec = isWhiteSpec ? "preserve" : "strip";
		
		try {
			while(rs.next()) {
				String result = rs.getString();
				String statusID = result.substring(0,result.length());
					
				boolean success = statusID.indexOf(SUCCESS) > 0;
				int beginAttrib = statusID.indexOf("uri=\"");
				int keySize = "uri=\"".length();
				// Here the end of the uri is found by searching for the closing quote followed by
				// "/>".
				int endURI = statusID.lastIndexOf("\"/>");
				String uriStr = statusID.substring(beginAttrib + keySize,endURI);
				int beginID = uriStr.lastIndexOf('/');
				String docID = uriStr.substring(beginID + 1,uriStr.length());	
					
				assert docID.length() > 0 : "invalid/empty Document id";
					
				if(success) {
				 		
					DocumentProxy document = new DocumentProxy(docID,parent,isBinary, whiteSpaceSpec);
					document.setBinary(false);
					resultStreamSet.add(document);
					documentIndexer++;
							
				} else {
					ResultNotReturnedException noResult = new ResultNotReturnedException();
					noResult.setArguments(docID);
					Integer index = new Integer(documentIndexer++);
					errRpt.addErrorAtIndex(noResult,index);
					resultStreamSet.add(null);
				}			
			}
		}catch (XQLException e) {
			throw new BusinessObjectException(e);
		}
			
		Document[] docs = new Document[resultStreamSet.size()];
		resultStreamSet.toArray(docs);
					
		return new DataReport(docs,errRpt);
	}


	/**
	 * Rows alternate: a status row, then, on success only, a content row. A failure has no content
	 * row and yields a null slot.
	 */
	private DataReport getDocumentStreamsFromResultSet(ResultSet rs, Collection parent)
	throws BusinessObjectException {
		String SUCCESS = "success";
		TypedArrayList resultStreamSet = new TypedArrayList(Document.class);
		DataReport.ErrorReport errRpt = new DataReport.ErrorReport();
		int documentIndexer = 0;
		try {
			while(rs.next()) {
				String result = rs.getString();
				String statusID = result.substring(0,result.length());
				
				boolean success = statusID.indexOf(SUCCESS) > 0;
				int beginAttrib = statusID.indexOf("uri=\"");
				int keySize = "uri=\"".length();
				int endURI = statusID.lastIndexOf('/') -1;
				String uriStr = statusID.substring(beginAttrib + keySize,endURI);
				int beginID = uriStr.lastIndexOf('/');
				String docID = uriStr.substring(beginID + 1,uriStr.length());	
				
				assert docID.length() > 0 : "invalid/empty Document id";
			
				if(success) {

					rs.next();

					InputStream sourceStream = null;

					try {
						sourceStream = rs.getStream();
					} catch (XQLException e) {
						e.printStackTrace();
					}

					DocumentInputStream stream = new DocumentInputStream(sourceStream);

					boolean isEmpty = true;

					try {
						assert sourceStream != null;
						// available() is only a hint, so emptiness is a best guess. Zero available
						// bytes marks the document empty.
						isEmpty = sourceStream.available() > 0 ? false : true;
					} catch (IOException e) {
						//ignore this exception, it is best guess at emptiness
					}

					DocumentImpl document = new DocumentImpl(docID,parent,this,isEmpty);
					document.setDataStream(stream);
					document.setBinary(false);
					resultStreamSet.add(document);
					documentIndexer++;
				} else {
					ResultNotReturnedException noResult = new ResultNotReturnedException();
					noResult.setArguments(docID);
					Integer index = new Integer(documentIndexer++);
					errRpt.addErrorAtIndex(noResult,index);
					resultStreamSet.add(null);
				}			
			}
		}catch (XQLException e) {
			throw new BusinessObjectException(e);
		}
		
		Document[] docResults = new Document[resultStreamSet.size()];
		
		resultStreamSet.toArray(docResults);
		
		return new DataReport(docResults,errRpt);
	}	

	/**
	 * Status rows must read exactly "true". Each status row, success or not, maps to the next slot
	 * in the "streams" array, and that pipe is flushed and closed in finally. The connection is
	 * logged off after the last row.
	 */
	private void getDocumentStreams(final ResultSet rs, HashMap context,Connection cxn)
	throws BusinessObjectException {
		String SUCCESS = Boolean.TRUE.toString();
			 
		boolean process_next = true;
		PipedOutputStream[] streams = (PipedOutputStream[]) context.get("streams");
		InputStream sourceStream = null;

		int document_indexer = -1;	 
	
		while(process_next) {
			document_indexer++;
			try {
			
				// Only the first pass advances the cursor here. Later passes rely on the rs.next()
				// at the end of the previous pass.
				if(document_indexer == 0) {
					process_next = rs.next();
				}
				InputStream bufferIn = rs.getStream();
				StringBuffer buffer = new StringBuffer();
				int packet;
				// Bytes are appended as chars one by one, so the status text is compared without
				// charset decoding.
				while( (packet = bufferIn.read()) > -1 ) {
					buffer.append((char) packet);
				}

				int size = buffer.length();
				char[] data = new char[size];
				buffer.getChars(0,size,data,0);

				String result = new String(data);
				boolean success = result.equals(SUCCESS);
				if(success && rs.next()) {
					sourceStream = rs.getStream();
					m_logWriter.println("\r\n\r\n");
					int input;
					
					while((input = sourceStream.read()) > -1) {					
						m_logWriter.print((char) input);
						try{
							streams[document_indexer].write(input);
						}catch (IOException ioe) { break;}
					}
					m_logWriter.print("\r\n\r\n");
				} 
				process_next = rs.next();
			}catch (IOException e) {
				throw new BusinessObjectException(e);
			}
			catch (XQLException e) {
				throw new BusinessObjectException(e);
			}finally {
				try {sourceStream.close();}catch(Exception e) {;}
				try {
					m_logWriter.println("//------------     cleanup      ---------------//");
					if(streams[document_indexer] != null) { 
						m_logWriter.println("//----------   closing stream    -------------//");
						streams[document_indexer].flush();
						streams[document_indexer].close();
					}
				}catch(Exception e) {e.printStackTrace();}
			}		
		}
		//cleanup resources
		try {
			if(cxn != null) {
				cxn.logoff();
				cxn.close();
			}
		}catch(Exception e) {;}	
	}
	
	/**
	 * An empty result still yields an array with one empty stream, never an empty array.
	 */
	private InputStream[] processResultSet(String query, ResultSet rs) throws BusinessObjectException {
		try {
			InputStream[] is;
			if(rs.next()) {
				is = new InputStream[] {rs.getBinaryStream()};
				if(PRINT_QUERY_RESULTS) {
					byte[] b = StreamHelper.copy(is[0]);
					logResults(query,b);
					is = new InputStream[] {new ByteArrayInputStream(b)};
				}
			} else {
				is = new ByteArrayInputStream[] {new ByteArrayInputStream(new byte[] {})};
			}
			return is;
		} catch (IOException ioe) {
			throw new BusinessObjectException(ioe);
		} catch (XQLException xqe) {
			throw new BusinessObjectException(xqe);
		}
	}
	
	public final DataReport getReplicationInfo()
		throws BusinessObjectException {
		ArrayList data;
		
		// The lock is held across all four queries so they share one connection in turn.
		synchronized(LOCK_CONNECTION) {
		Statement ps = null;
		Connection cxn = null;
		try {
			String query = m_prepareQuery.prepare("read-replication-info");
			data = new ArrayList();
			Hashtable records = new Hashtable();
			data.add(records);
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			ResultSet rs = ps.execute(query);
			assert rs != null : "Error: the result set should not be NULL.";
			while (rs.next()) {
				String record = rs.getString();
				// Records look like <name attr...>text</...>. The name runs from after '<' up to
				// the first space, e.g. <port x="1">8080</port> gives "port" and "8080".
				String name = record.substring(1, record.indexOf(' '));
				int start = record.indexOf('>');
				int end = record.indexOf('<', start);
				String text = record.substring(start + 1, end);
				records.put(name, text);
			}

			//read jms status
			{
				String queryEnabled = m_prepareQuery.prepare("read-replication-status");
				ps = cxn.createStatement();
				ResultSet rStatus = ps.execute(queryEnabled);
				assert rStatus != null : "Error: the result set should not be NULL.";
				if (rStatus.next()) {
					String record = rStatus.getString();
					int start = record.indexOf('>');
					int end = record.indexOf('<', start);
					String text = record.substring(start + 1, end);
					records.put("jms-status", text);
				}
			}

			//read JMS role
			{
				String queryRole = m_prepareQuery.prepare("read-replication-role");
				ps = cxn.createStatement();
				ResultSet rRole = ps.execute(queryRole);
				assert rRole != null : "Error: the result set should not be NULL.";
				if (rRole.next()) {
					String record = rRole.getString();
					int start = record.indexOf('>');
					int end = record.indexOf('<', start);
					String text = record.substring(start + 1, end);
					records.put("jms-role", text);
				}
			}

			//read JMS vendors
			{
				String queryVendors = m_prepareQuery.prepare("list-replication-vendors");
				ps = cxn.createStatement();
				ResultSet rVendors = ps.execute(queryVendors);
				assert rVendors != null : "Error: the result set should not be NULL.";
				ArrayList vendors = new ArrayList();
				if (rVendors.next()) {
					String record = rVendors.getString();

					final int start_length = "<tig:name>".length();
					int index;
					// The record is cut at each closing tag, so the next search starts past the
					// previous vendor, e.g. <tig:name>a</tig:name><tig:name>b</tig:name> gives [a,
					// b].
					while ((index = record.indexOf("<tig:name>")) != -1) {
						int start = index + start_length;
						int end = record.indexOf("</tig:name>", start);
						String vendor = record.substring(start, end);
						vendors.add(vendor);
						record = record.substring(end);
					}
				}
				// "jms-vendors" is always present, as an empty list when no row is returned.
				records.put("jms-vendors", vendors);
			}

		} catch (XQLException xe) {
			throw new BusinessObjectException(xe);
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		}
		
		return new DataReport(data, new DataReport.ErrorReport());
	}

	public final TypedArrayList getReplicationRelations()
		throws BusinessObjectException {
		TypedArrayList store;
		Statement ps = null;
		Connection cxn = null;
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			String query = m_prepareQuery.prepare("read-replication-relationships");
			ResultSetImpl results = (ResultSetImpl)ps.execute(query);
			ReplicationRel pipe = new ReplicationRel();

			// Only the first result row is passed to the relation collector.
			if(results.next()) {
				results.processOutputSequence(pipe);
			}
			store = pipe.getStore();
			closeConnection(cxn);
		} catch (XQLException xe) {
			throw new BusinessObjectException(xe);
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		return store;
	}

	private void logResults(String query, byte[] b){
		String beginTag = new StringBuffer().append("<Results query='").append(query).append("'>").toString();;
		String endTag = "</Results>";
		synchronized(LOCK_LOGWRITER) {
			m_logWriter.println(beginTag);
			m_logWriter.println(new String(b));
			m_logWriter.println("</Results>");
			m_logWriter.flush();
		}
	}

	/**
	 * Logs only when PRINT_QUERY_RESULTS is on. A marshalling failure writes a warning line
	 * instead of propagating.
	 */
	final void logDataObject(String query, Object obj){
		if(PRINT_QUERY_RESULTS) {
			String beginTag = new StringBuffer().append("<Results query='").append(query).append("'>").toString();;
			String endTag = "</Results>";
			synchronized(LOCK_LOGWRITER) {
				m_logWriter.println(beginTag);
				try{
					StringWriter sw = new StringWriter();
					Marshaller.marshal(obj,sw);
					m_logWriter.println(sw.toString());
				}catch(Exception ioe) {
					m_logWriter.println("Warning: Unable to print result of this query");
				}
				m_logWriter.println("</Results>");
				m_logWriter.flush();
			}
		}
	}
	
	/**
	 * Each key equals the option name given to the factory. The numeric ids 0 to 12 are each used
	 * once, and the insertion order does not follow them.
	 */
	private void initializeQueryOptionMap()
	{
		_QueryOptions.put("Character Encoding",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				0, "Character Encoding", "UTF-8"));
		_QueryOptions.put("Binary Encoding",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				1, "Binary Encoding", "base64"));
		_QueryOptions.put("Validation Version",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				2, "Validation Version","0"));
		_QueryOptions.put("Error Level",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				3, "Error Level", "errors_only"));
		_QueryOptions.put("XML Whitespace Handling",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				5, "XML Whitespace Handling", "strip"));
		_QueryOptions.put("XQuery Flagger",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				6, "XQuery Flagger", "false"));
		_QueryOptions.put("Decimal Precision",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				7, "Decimal Precision", "10"));
		_QueryOptions.put("Inbound Transformation",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				8, "Inbound Transformation", ""));
		_QueryOptions.put("Outbound Transformation",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				9, "Outbound Transformation", ""));
		_QueryOptions.put("Logging Level",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				12, "Logging Level", "error"));
		_QueryOptions.put("Validation Mode",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				10, "Validation Mode", "skip"));
		_QueryOptions.put("Base URI",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				11, "Base URI", ""));
		_QueryOptions.put("Return No Results",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				4, "Return No Results", "false"));
	}
	
	/**
	 * Reads every row's stream to the end, either logging it or discarding it, so that errors
	 * raised while rows are read surface here as exceptions.
	 */
	private void drainToCheckForException(ResultSet rs, String query) throws XQLException, BusinessObjectException {
		while(rs.next()) {
			InputStream is = rs.getBinaryStream();
			try {
				if(PRINT_QUERY_RESULTS) {
					byte[] b = StreamHelper.copy(is);
					logResults(query,b);
				} else {
					StreamHelper.drain(is);
				}
			} catch (IOException ioe) {
				throw new BusinessObjectException(ioe);
			}
		}
	}
	
	
	
}
