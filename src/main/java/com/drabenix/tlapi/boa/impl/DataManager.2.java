package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.InvalidValidationTypeException;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.util.io.StreamHelper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Writes business objects to the server through XQL statements. Each save takes LOCK_CONNECTION,
 * opens a peer connection and closes the statement and connection in finally. XQLException is
 * rethrown wrapped in BusinessObjectException.
 */
public class DataManager implements DataManagerConstants {

    /**
     * Shared by all instances; prepare looks up a query template by name, and the array form
     * substitutes the given values into its text.
     */
    private static final PrepareQuery m_prepareQuery = new PrepareQuery();

    private static final boolean[] LOCK_CONNECTION = new boolean[0];  // monitor serialising connection use

    /**
     * When true, saves use execute and drain the result so server errors surface; when false they
     * use executeUpdate.
     */
    private static final boolean PRINT_QUERY_RESULTS;

	public Collection saveNativeCollection(Database parentDatabase, NativeCollection collection, boolean isUpdate)
	   	throws BusinessObjectException {
      	Statement ps;
      	Connection cxn;

       	cxn = null;
       	ps = null;

		// "10" when compression is enabled, "0" otherwise; it becomes part of the collection
		// configuration.
		String compression = "0";
		if (collection.isCompressionEnabled()) {
			compression = "10";
		}

		final String configuration = buildNativeCollectionConfiguration(compression);

        // getBytes() without a charset encodes the configuration in the platform default charset.
        final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());
        synchronized (LOCK_CONNECTION) {
          try {
            final String query;
            int validationType = collection.getSampleDocumentType();

            try {
                final InputStream[] streams;

				// The builder methods receive cxn and return the statement they create on it, so
				// the finally block closes whichever statement was made.
				cxn = getPeerConnection(this);
                final String uri = constructURI(parentDatabase.getId(), collection.getId(), null);

		        if (isUpdate)
				{
				    ps = cxn.createStatement();
				    query = m_prepareQuery.prepare("update-collection-configuration");

					ps.setVariable("name", "xs:string", uri);
					ps.setVariable("new-name", "xs:string", collection.getNewId());
					ps.setVariable("description", "xs:string", collection.getDescription());

					streams = new InputStream[1];
					streams[0] = configurationStream;
				}
				else
				{
					// The sample document type selects how the new collection is defined: 0 empty,
					// 1 from a sample XML document, 2 from a schema, 3 from a DTD. Any other value
					// is rejected before anything is sent.
					switch (validationType) {
						case 0:
							query = m_prepareQuery.prepare("create-empty-collection");
							ps = buildCreateEmptyCollectionQuery(parentDatabase, collection, cxn);
							streams = new InputStream[1];
						   	streams[0] = configurationStream;
							break;
				        case 1:
							query = m_prepareQuery.prepare("create-collection-from-document");
							ps = buildCreateNativeCollectionFromXMLQuery(parentDatabase, collection, cxn);
							streams = new InputStream[2];
						   	streams[0] = configurationStream;
							// Only the document-based form sends a second stream, the sample
							// document, after the configuration.
							streams[1] = collection.getSampleDocumentAsStream();
							break;

				        case 2:
							String schemaURL = collection.getSampleDocumentURI();
							// The schema location is turned into a URL and substituted into the
							// query template text, not bound as a variable.
							String baseURL = getPathToURL(schemaURL);
					        String[] vars_schema = { baseURL };

							query = m_prepareQuery.prepare("create-collection-from-schema", vars_schema, null);
							ps = buildCreateNativeCollectionFromSchemaQuery(parentDatabase, collection, cxn);
							streams = new InputStream[1];
						   	streams[0] = configurationStream;
							break;

				        case 3:
							query = m_prepareQuery.prepare("create-collection-from-dtd");
							ps = buildCreateNativeCollectionFromDTDQuery(parentDatabase, collection, cxn);
							streams = new InputStream[1];
						   	streams[0] = configurationStream;
							break;

						default:
							throw new BusinessObjectException(new InvalidValidationTypeException());
					}
				}
				// Only after the statement succeeds is the collection cast to CollectionProxy,
				// renamed and its full-text options stored. A collection of another class throws
				// ClassCastException, which is not wrapped here.
				if (PRINT_QUERY_RESULTS) {
					ResultSet rs = ps.execute(query, streams);
				  	drainToCheckForException(rs, query);
				  	closeResultSet(rs);
				} else {
				  	ps.executeUpdate(query, streams);
				}
                ((CollectionProxy)collection).rename();

                // now store the full text options.
                saveFTInfo(collection);

                addWarningToBusinessObject(ps, collection);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            }

        } finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return collection;
	}

    public final SQLCollection saveSQLCollection(Database parentDatabase, SQLCollection collection, boolean isUpdate)
	      	    throws BusinessObjectException {
		Statement ps;
		Connection cxn;

        ps = null;
        cxn = null;

		final String configuration = buildSQLCollectionConfiguration(collection);

        final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());
        synchronized (LOCK_CONNECTION) {
          try {
		      	final String query;
			  	int validationType = collection.getSampleDocumentType();

				cxn = getPeerConnection(this);
             	try {
             		String uri = constructURI(parentDatabase.getId(), collection.getId(), null);

            		if (isUpdate)
					{
			   		  	ps = cxn.createStatement();
						query = m_prepareQuery.prepare("update-collection-configuration");

						ps.setVariable("name", "xs:string", uri);
						ps.setVariable("description", "xs:string", collection.getDescription());
						ps.setVariable("new-name", "xs:string", collection.getNewId());
					}
					else
					{
                   		// SQL collections only single out schema-based creation. Every other type,
                   		// including out-of-range values, creates an empty collection.
                   		switch (validationType) {
				         	case 2:
								String schemaURL = collection.getSampleDocumentURI();
								String baseURL = getPathToURL(schemaURL);
				 		      	String[] vars_schema = { baseURL };

								query = m_prepareQuery.prepare("create-collection-from-schema", vars_schema, null);
								ps = buildCreateNativeCollectionFromSchemaQuery(parentDatabase, collection, cxn);
								break;

					 		default:
								query = m_prepareQuery.prepare("create-empty-collection");
		                 		ps = buildCreateEmptyCollectionQuery(parentDatabase, collection, cxn);
					 			break;
                    	}
				   	}
				 	if (PRINT_QUERY_RESULTS) {
					 	// Here the configuration stream is passed on its own, not in an array.
					 	ResultSet rs = ps.execute(query, configurationStream);
				 		drainToCheckForException(rs, query);
					 	closeResultSet(rs);
				 	} else {
				 		ps.executeUpdate(query, configurationStream);
					}

                    addWarningToBusinessObject(ps, collection);
              	} catch (XQLException xe) {
              		throw new BusinessObjectException(xe);
				}
        } finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return collection;
	}

	public final NativeDataSource saveNativeDataSource(Adapter parent, NativeDataSource dataSource, boolean isUpdate)
	  		    throws BusinessObjectException {
      	Statement ps;
      	Connection cxn;

       	cxn = null;
       	ps = null;

        final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-datasource");
    	}
		else
		{
       		query = m_prepareQuery.prepare("create-datasource");
		}
        synchronized (LOCK_CONNECTION) {
          try {

		   	cxn = getPeerConnection(this);
			ps = cxn.createStatement();
            ps.setVariable("name", "xs:string", dataSource.getId());
            ps.setVariable("parent", "xs:string", parent.getId());
            ps.setVariable("description", "xs:string", dataSource.getDescription());

			// Native data sources are always saved with compression "0".
			String compression = "0";
			String configuration = buildNativeDataSourceConfiguration(compression, dataSource.getPathAlias().getId());
			final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());

        	final InputStream[] streams = new InputStream[1];
           	streams[0] = configurationStream;

        	if (PRINT_QUERY_RESULTS) {
                ResultSet rs = ps.execute(query, streams);
                drainToCheckForException(rs, query);
                closeResultSet(rs);
            } else {
                ps.executeUpdate(query, streams);
            }
        } catch (XQLException xe) {
            throw new BusinessObjectException(xe);

        } finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return dataSource;
	}

	public final SQLDataSource saveSQLDataSource(Adapter parent, SQLDataSource dataSource, boolean isUpdate)
	 			throws BusinessObjectException {
		Statement ps;
		Connection cxn;

        ps = null;
        cxn = null;

        final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-datasource");
    	}
		else
		{
       		query = m_prepareQuery.prepare("create-datasource");
		}
        synchronized (LOCK_CONNECTION) {
          try {

           	cxn = getPeerConnection(this);
		   	ps = cxn.createStatement();
            ps.setVariable("name", "xs:string", dataSource.getId());
            ps.setVariable("parent", "xs:string", parent.getId());
            ps.setVariable("description", "xs:string", dataSource.getDescription());

			String configuration = buildSQLDataSourceConfiguration(dataSource);
			final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());

        	final InputStream[] streams = new InputStream[1];
           	streams[0] = configurationStream;

			 if (PRINT_QUERY_RESULTS) {
                 ResultSet rs = ps.execute(query, streams);
                 drainToCheckForException(rs, query);
                 closeResultSet(rs);
             } else {
                 ps.executeUpdate(query, streams);
             }

			 addWarningToBusinessObject(ps, dataSource);

         } catch (XQLException xe) {
          	throw new BusinessObjectException(xe);
		} finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return dataSource;
    }

   	public final com.drabenix.tlapi.boa.DataSource saveMiscDataSource(Adapter parent, MiscDataSource dataSource, boolean isUpdate)
	 			throws BusinessObjectException {
		Statement ps;
		Connection cxn;

        ps = null;
        cxn = null;

        final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-datasource");
		}
		else
		{
       		query = m_prepareQuery.prepare("create-datasource");
		}
        synchronized (LOCK_CONNECTION) {
          try {

           	cxn = getPeerConnection(this);
		   	ps = cxn.createStatement();
            ps.setVariable("name", "xs:string", dataSource.getId());
            ps.setVariable("parent", "xs:string", parent.getId());
            ps.setVariable("description", "xs:string", dataSource.getDescription());

            String configuration = dataSource.buildDataSourceConfiguration();
			final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());

        	final InputStream[] streams = new InputStream[1];
           	streams[0] = configurationStream;

        	if (PRINT_QUERY_RESULTS) {
                ResultSet rs = ps.execute(query, streams);
                drainToCheckForException(rs, query);
                closeResultSet(rs);
            } else {
                ResultSet rs = ps.execute(query, streams);
				// Without PRINT_QUERY_RESULTS this save still needs a result row. An empty result
				// fails with "NO RESULT", and the first row is printed to standard output.
				if (rs.next()){
					System.out.println("Result is: "+rs.getString());

				closeResultSet(rs);
		   }else{
			throw new BusinessObjectException("NO RESULT");
		   }

            }

			addWarningToBusinessObject(ps, dataSource);

        } catch (XQLException xe) {
         	throw new BusinessObjectException(xe);
		} finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }

        return dataSource;
    }
    public Document saveDocument(Collection parentCollection, Document document, boolean isUpdate, boolean isBinary, boolean useImplicitValidation )
     			        throws BusinessObjectException {

       	// A document that is not a DocumentProxy is reported as ImplRequiredException.
       	try {

       		Statement ps;
		   	Connection cxn;

		   	cxn = null;
		   	ps = null;

			final String query;
			final String uri = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), document.getId());
			final String[] vars = { uri };

			// Six templates are chosen by update, binary and validation flags. The URI is both
			// substituted into the template and bound below as "document-uri".
			if (isUpdate) {
				if(isBinary) {
					query = m_prepareQuery.prepare("replace-binary-document", vars, null);
				} else {
					if(useImplicitValidation) {
						query = m_prepareQuery.prepare("replace-document-validate", vars, null);
					} else {
						query = m_prepareQuery.prepare("replace-document", vars, null);
					}
				}
		    } else {
				if(isBinary) {
					query = m_prepareQuery.prepare("insert-binary-document", vars, null);
				} else {
					if(useImplicitValidation) {
						query = m_prepareQuery.prepare("insert-document-validate", vars, null);
					} else {
						query = m_prepareQuery.prepare("insert-document", vars, null);
					}
				}
		    }
                synchronized (LOCK_CONNECTION) {
		           	try {

		 			    cxn = getPeerConnection(this);
						ps = cxn.createStatement();

				        ps.setVariable("document-uri", "xs:string", uri);
						ps.setQueryOption(QueryOption.VALIDATION_VERSION, document.getValidationVersion());

						// "unspecified" leaves the XMLSPACE option unset.
						if (!"unspecified".equals(document.getWhitespaceSpec()))
							ps.setQueryOption(QueryOption.XMLSPACE, document.getWhitespaceSpec());

                        // A null or empty id lets the server assign one. This path has to read the
                        // result, so it always uses execute, whatever PRINT_QUERY_RESULTS says.
                        if ((document.getId() == null) || (document.getId().length() == 0)) {
                            final ResultSet rs = ps.execute(query, document.getInputStream());
                            // Checked only when assertions are enabled.
                            assert rs != null : "Error: the result set should not be NULL.";
                            final byte[] b = StreamHelper.copy(processResultSet(query, rs, false));
                            final String fullId = new String(b, "UTF-8");
                            // The server answers with the full URI of the generated document, and
                            // only the text after the last '/' is kept. So "db/coll/42" gives
                            // "42", and a value with no '/' is kept whole.
                            final String actualId = fullId.substring(fullId.lastIndexOf('/') + 1);

                            ((DocumentProxy)document).setSystemGeneratedId(actualId);
                        } else {
                            if (PRINT_QUERY_RESULTS) {
                                ResultSet rs = ps.execute(query, document.getInputStream());
                                drainToCheckForException(rs, query);
                                closeResultSet(rs);
                            } else {
                                ps.executeUpdate(query, document.getInputStream());
                            }
                        }
				        addWarningToBusinessObject(ps, document);

			        } catch (IOException ioe) {
             			throw new BusinessObjectException(ioe);
		 	        } catch (XQLException xe) {
			         	throw new BusinessObjectException(xe);
			        } finally {
		            	closeStatement(ps);
		            	closeConnection(cxn);
		        	}
                }
	        return document;
		} catch (ClassCastException cce) {
		   	throw new BusinessObjectException(new ImplRequiredException(cce));
	 	}
	}

	/**
	 * Synchronized on this instance as well as on LOCK_CONNECTION, so batch saves through one
	 * manager run one at a time.
	 */
	public final synchronized DataReport saveDocuments(Collection parentCollection, Document[] document, HashMap context)
		throws BusinessObjectException {

		DataReport report = null;
		// A null or empty array returns an empty report without opening a connection.
		if ((document != null) && (document.length != 0)) {
			final int docCount = document.length;

            synchronized (LOCK_CONNECTION) {
		    	Statement ps = null;
		    	Connection cxn = null;

				try {
				    String dbID = parentCollection.getParentDatabase().getId();
					String collID = parentCollection.getId();

					cxn = getPeerConnection(this);
					ps = cxn.createStatement();
					// The document count is substituted into the query template text.
					final String[] vars = { Integer.toString(docCount) };

			        String processType = null;
					// Every flag is read with a cast and booleanValue(), so context must hold
					// Boolean values for these keys and for "stopOnError" and "whitespace". A
					// missing key throws NullPointerException.
					boolean useFileName = ((Boolean)context.get(Collection.FIELD_USE_FILENAME)).booleanValue();
			        boolean isBinary = ((Boolean)context.get("isBinary")).booleanValue();
					boolean isUpdate = ((Boolean)context.get("isUpdate")).booleanValue();
				    boolean useImplicitValidation = ((Boolean)context.get("implicitValidation")).booleanValue();

			        // The binary flag wins, so useImplicitValidation is ignored for binary
			        // documents.
			        if( isBinary ) {
						processType = (isUpdate) ? "replace-binary-documents" : "insert-binary-documents";
				    } else if (!isBinary && !useImplicitValidation) {
				   		processType = (isUpdate) ? "replace-documents" : "insert-documents";
				    } else if (!isBinary && useImplicitValidation) {
						processType = (isUpdate) ? "replace-documents-validate" : "insert-documents-validate";
					}

			        final String query = m_prepareQuery.prepare(processType, vars, null);

			        boolean isNative = parentCollection.isNative();
					// Document ids are sent only for updates, or for native collections that use
					// file names. Otherwise an empty id goes into each URI so the server names the
					// document.
					boolean setID = isUpdate || (useFileName && isNative);

		        	for (int i = 0; i < docCount; ++i) {
                        String docID = setID ? document[i].getId() : "";
			            String uri = constructURI(dbID, collID, docID);

				        // The first URI replaces any earlier value and later ones are appended, so
				        // the URI list follows array order. The docStreams array below is built in
				        // the same order.
				        if (i == 0) {
							ps.setStringVariable("document-uri", uri);
						} else {
					        ps.addStringVariable("document-uri", uri);
						}
		        	} // end for loop.

	            	// Set the VALIDATION_VERSION Query Option
		            Integer ver = ((Integer)context.get("version"));
		            // context must hold an Integer under "version". A missing entry throws
		            // NullPointerException.
		            String version = ver.toString();
		            ps.setQueryOption(QueryOption.VALIDATION_VERSION, version);

					// Set the ERROR_REPORT_LEVEL and XMLSPACE Query Options.
		            final String stopOnErrorFlag = (((Boolean)context.get("stopOnError")).booleanValue()) ? "errors_only" : "nothing";
					// stopOnError true maps to "errors_only" and false to "nothing".
					ps.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, stopOnErrorFlag);

			        final Boolean whiteSpec = (Boolean)context.get("whitespace");
					// whitespace true maps to "preserve" and false to "strip".
					final String isWhiteSpec = (whiteSpec.booleanValue()) ? "preserve" : "strip" ;
		            ps.setQueryOption(QueryOption.XMLSPACE, isWhiteSpec);


					// Create an stream array from Document array.
			        final InputStream[] docStreams = new InputStream[docCount];
					for (int i = 0; i< docCount; ++i) {
			        	docStreams[i] = document[i].getInputStream();
					}

			        ResultSet rs = ps.execute(query, docStreams);
			        report = getDocumentsFromResultSet(rs, parentCollection, context);
	                closeResultSet(rs);

		    	} catch (XQLException xe) {
		    		throw new BusinessObjectException(xe);
                } finally {
			        closeStatement(ps);
					closeConnection(cxn);
                }
            }
		} else {
			report = new DataReport(new Document[0], new DataReport.ErrorReport() );
		}

		return report;
	}

	/**
	 * Always returns null; nothing is saved.
	 */
	public Adapter saveAdapter() {
		return null;
	}

	public final Configuration saveConfiguration(Configuration configuration)
				throws BusinessObjectException {
		Statement ps;
		Connection cxn;

		ps = null;
		cxn = null;

		final String query = m_prepareQuery.prepare("update-configuration-settings");
		synchronized (LOCK_CONNECTION) {
			try {

				cxn = getPeerConnection(this);
				ps = cxn.createStatement();

		        // The configuration must be a ConfigurationImpl; any other class throws
		        // ClassCastException, which is not wrapped here. Castor marshals its data object
		        // to XML, and that XML is sent as the update body.
		        Object dataObject = ((ConfigurationImpl)configuration).getDataObject();

	            StringWriter writer = new StringWriter();
	            Marshaller.marshal(dataObject, writer);

	            final ByteArrayInputStream inputStream = new ByteArrayInputStream(writer.toString().getBytes());

				if (PRINT_QUERY_RESULTS) {
					ps.execute(query, inputStream);
		            drainToCheckForException(ps.getResultSet(), query);
				} else {
					ps.executeUpdate(query, inputStream);
		        }

		        addWarningToBusinessObject(ps, configuration);

		    } catch (MarshalException e) {
				throw new BusinessObjectException(e);
			} catch (ValidationException e) {
				throw new BusinessObjectException(e);
			} catch (XQLException xe) {
				throw new BusinessObjectException(xe);

			} finally {
		        closeStatement(ps);
		        closeConnection(cxn);
		    }
		}
		return configuration;
	}

    public PathAlias savePathAlias(PathAlias pathAlias,  boolean isUpdate)
    			throws BusinessObjectException
    {
	   	Statement ps;
	   	Connection cxn;

	   	cxn = null;
	   	ps = null;

		final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-path-alias");
    	}
		else
		{
       		query = m_prepareQuery.prepare("create-path-alias");
		}

        synchronized (LOCK_CONNECTION) {
         	try {

		        cxn = getPeerConnection(this);
		        ps = cxn.createStatement();
		        ps.setVariable("pathAliasId", "xs:string", pathAlias.getId());
		        ps.setVariable("path", "xs:string", pathAlias.getPath());

	    		if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else {
                    ps.executeUpdate(query);
                }

                addWarningToBusinessObject(ps, pathAlias);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);

            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        }

		return pathAlias;
    }

    /**
     * Saves the weekly backup schedule and the backup settings of the server.
     *
     * @param instruction
     * @return
     * @throws BusinessObjectException
     */
    public final BackupInstruction saveBackupInstruction(BackupInstructionProxy instruction)
    					throws BusinessObjectException {
			// Index 0 is Monday and 6 is Sunday. getBackupTypeForDay below uses the same index.
			final String[] daysOfWeek = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

        	// create the commands
        	final StringBuffer buff = new StringBuffer();
        	Statement ps;
        	Connection cxn;

        	ps = null;
        	cxn = null;

        	// NOTE: the import is in the string itself
        	buff.append("declare namespace x = 'root'; ");

        	// Each schedule call is followed by ", " so the calls and the backup call below form
        	// one comma-separated XQuery expression.
        	for (int i=0; i < 7; i++) {
          		final String command = "x:alter-server-backup-schedule('" + daysOfWeek[i] + "', '" + BackupInstructionProxy.BACKUP_TYPES.get(new Integer(instruction.getBackupTypeForDay(i))) + "')";
          		buff.append(command);
          		buff.append(", ");
        	}

        	// single quotes inside the string literals are doubled so user text cannot end them
        	final String backupCommand = "x:alter-server-backup('" + String.valueOf(instruction.getNewId()).replace("'", "''") +
               	"', '" + String.valueOf(instruction.getDescription()).replace("'", "''") +
               	"', '" + String.valueOf(instruction.getPathAlias().getId()).replace("'", "''") + "', "
			   + "xs:string('" + instruction.getTimeOfDayAsString() + ":00'), " + instruction.isActive() + "() )";

        	// In this call the stored time of day gets ":00" appended for seconds, and isActive()
        	// is written as the call true() or false(). String.valueOf turns a null id,
        	// description or alias id into the text "null".
        	buff.append(backupCommand);
        	final String query = buff.toString();

       		// The query text is fully built before the lock is taken, so no connection is held
       		// while it is assembled.
       		synchronized (LOCK_CONNECTION) {
       			try {

		        	cxn = getPeerConnection(this);
		    		ps = cxn.createStatement();

        			if (PRINT_QUERY_RESULTS) {
	                	ps.execute(query);
                        drainToCheckForException(ps.getResultSet(), query);
                    } else {
                        ps.executeUpdate(query);
                    }

	                addWarningToBusinessObject(ps, instruction);
		        } catch (XQLException xe) {
		            throw new BusinessObjectException(xe);

		        } finally {
        			closeStatement(ps);
		    		closeConnection(cxn);
        		}
        	}
        	return instruction;
    	}

}
