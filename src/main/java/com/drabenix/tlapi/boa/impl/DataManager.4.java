package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.MultipleSessionsForIdException;
import com.drabenix.error.boa.MultipleTransactionsForIdException;
import com.drabenix.error.boa.NoSessionFoundException;
import com.drabenix.error.boa.NoTransactionFoundException;
import com.drabenix.error.boa.ParsingFailedException;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnknownListTypeException;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.config.ConfigurationParser;
import com.drabenix.util.config.ConfigurationParserException;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Root;
import com.drabenix.util.io.StreamHelper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * Every load and delete method holds the static LOCK_CONNECTION for the whole round trip. Database
 * calls from all DataManager instances in the JVM therefore run one at a time. Each method closes
 * its statement, then its connection, in finally.
 */
public class DataManager implements DataManagerConstants {

    // Lock objects
    private final static boolean[] LOCK_CONNECTION = new boolean[0];

    // field declarations
    private Connection m_xqlConnection;

    /**
     * A single static PrepareQuery serves every instance. Queries are prepared before the
     * connection lock is taken.
     */
    private final static PrepareQuery m_prepareQuery = new PrepareQuery();

    /**
     * Warnings are stored against the list object they came with. A list reaches the map only when
     * a load actually produced it.
     */
    private Map m_listWarnings;

    // When set, raw query results are copied and logged before they are parsed.
    private final static boolean PRINT_QUERY_RESULTS;

    /**
     * Loads a Document object from the database.
     * 
     * @param parentCollection the collection in which the document is stored
     * @param documentId the id of the document
     * @return the document
     * @exception BusinessObjectException
     */
    public final Document loadDocument(Collection parentCollection, String documentId, boolean isBinary, ContentHandler handler) throws BusinessObjectException {
        // The document URI combines database id, collection id and document id. It is the only
        // value passed into the query text.
        final String uri = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), documentId);
        final String[] vars = { uri };
        Statement ps = null;
        Connection cxn = null;

        final String query = m_prepareQuery.prepare("read-document", vars, null);
        Document documentObject = null;

        // The lock is static, so it serializes this call with every other DataManager call, on any
        // instance.
        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();

                // The cast requires the statement to return a ResultSetImpl. A ClassCastException
                // would be wrapped by the catch below, like any other failure.
                final ResultSetImpl rs = (ResultSetImpl) ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                // The Document is built before the content is processed. If processing fails,
                // nothing is returned, because the exception is rethrown.
                documentObject = new DocumentImpl(documentId, parentCollection, this, handler, false);
                // The cursor must be advanced before process() streams the document into the
                // handler. The content goes to the handler only, and documentObject carries none
                // of it.
                rs.next();
                rs.process(handler);
            } catch (Exception ioe) {
                throw new BusinessObjectException(ioe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return documentObject;
    }

    /**
     * Loads an Adapter object from the database
     * 
     * @param adapterId
     * @return the adapter
     * @exception BusinessObjectException
     */
    public Adapter loadAdapter(String adapterId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-adapter");
        Statement ps = null;
        Connection cxn = null;
        AdapterImpl adapterObject = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("name", "xs:string", adapterId);
                // The adapter name is bound as a variable, not written into the query text.
                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                final AdapterDescriptor dataObject = DataObjectFactory.createAdapterDescriptor(rs);
                logDataObject(query, dataObject);

                adapterObject = new AdapterImpl(adapterId, this);
                adapterObject.setDataObject(dataObject);
            } catch (ResultNotReturnedException rnre) {
                StringBuffer args = new StringBuffer("No Adapter found with name: ");
                args.append(adapterId);
                rnre.setArguments(args.toString());
                throw new BusinessObjectException(rnre);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return adapterObject;
    }

    /**
     * Loads configuration from the server
     * 
     * @return the list of configurations
     * @exception BusinessObjectException
     */
    public final TypedArrayList loadConfigurations() throws BusinessObjectException {
        Statement ps = null;
        Connection cxn = null;
        final String query = m_prepareQuery.prepare("read-configuration-settings");
        final TypedArrayList list = new TypedArrayList(Configuration.class);

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                // Parse the stream into a configuration object
                ConfigurationSettings dataObject = DataObjectFactory.createConfigurationSettings(rs);
                logDataObject(query, dataObject);
                Root[] roots = dataObject.getRoot();

                // For each of the parsed configuration items in the root
                // we will need
                // - the ConfigurationProperties Object that holds the properties of each
                // configuration item
                // - A Configuration object that will hold the properties
                // - A ConfigurationProxy object that will dispatch calls to the db and return
                // the appropriate Configuration object.

                try {
                    // A settings object with no Root entries gives an empty list. Warnings are
                    // still recorded for it.
                    for (int i = 0, len = roots.length; i < len; i++) {
                        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
                        PrintWriter writer = new PrintWriter(outputstream);
                        // Each Root is marshalled back to XML and parsed again with
                        // ConfigurationParser. This yields its ConfigurationProperties, so one
                        // Root may give several configurations.
                        roots[i].marshal(writer);
                        ConfigurationParser cp = new ConfigurationParser(new InputSource(new ByteArrayInputStream(outputstream.toByteArray())));

                        List listProperties = cp.getListOfConfigurationProperties();
                        int size = listProperties.size();
                        for (int j = 0; j < size; j++) {

                            // Take the ConfigurationProperties parsed from the Root; its
                            // composite id becomes the id of the configuration.
                            ConfigurationProperties cpObj = (ConfigurationProperties) listProperties.get(j);

                            // Composite ids are lowercased. Two items whose ids differ only in
                            // case get the same configuration id.
                            String compositeID = cpObj.getCompositeId().toLowerCase();

                            // Create a Configuration Object, which will be the TAPI Object
                            // Set the ID of this object to CompositeID from the Root, and the
                            // DataManager
                            ConfigurationImpl configObj = new ConfigurationImpl(compositeID, this);

                            // Create a Proxy that represents this configuration
                            ConfigurationProxy configProxy = new ConfigurationProxy(compositeID, configObj);
                            configProxy.setDataManager(this);

                            // Set the Configuration Properties and the Configuration Settings
                            // on the
                            // TAPI object.
                            configObj.setProperties(cpObj);
                            // Every configuration gets the whole ConfigurationSettings object, not
                            // just its own Root.
                            configObj.setDataObject(dataObject);

                            // Add the Configuration Proxy into the List that that will be
                            // returned
                            list.add(configProxy);
                        }
                    }

                } catch (ConfigurationParserException cpe) {
                    // Parser failures are wrapped twice, as ParsingFailedException inside
                    // BusinessObjectException.
                    throw new BusinessObjectException(new ParsingFailedException(cpe));
                }

                // Keep any warnings that may have surfaced.
                m_listWarnings.put(list, new BusinessObjectWarning(rs.getWarnings()));
            }catch (MarshalException ioe) {
                throw new BusinessObjectException(ioe);
            } catch (ValidationException ioe) {
                throw new BusinessObjectException(ioe);
            }catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return list;
    }

    /**
     * Loads a Path-Alias object from the database
     * 
     * @param pathAliasId
     * @return the path-alias
     * @exception BusinessObjectException
     */
    public PathAlias loadPathAlias(String pathAliasId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-path-alias");
        Statement ps = null;
        Connection cxn = null;
        PathAliasImpl pathAliasObject = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("pathAliasId", "xs:string", pathAliasId);
                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                final PathaliasDescriptor dataObject = DataObjectFactory.createPathaliasDescriptor(rs);
                logDataObject(query, dataObject);

                pathAliasObject = new PathAliasImpl(pathAliasId, this);
                pathAliasObject.setDataObject(dataObject);
            } catch (ResultNotReturnedException rnre) {
                StringBuffer args = new StringBuffer("No Path-Alias found with id: ");
                args.append(pathAliasId);
                rnre.setArguments(args.toString());
                throw new BusinessObjectException(rnre);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return pathAliasObject;
    }

    /**
     * Loads the contents of a ValidatingDocument
     * 
     * @param validatingDocument
     * @return an InputStream consisting of the contents of the document
     * @exception BusinessObjectException
     */
    public final InputStream loadValidatingDocument(final ValidatingDocument validatingDocument) throws BusinessObjectException {
        final String[] vars = { validatingDocument.getDocumentURI() };

        // The same "read-document" query as loadDocument is reused, with the URI the validating
        // document reports.
        final String query = m_prepareQuery.prepare("read-document", vars, null);
        Statement ps = null;
        Connection cxn = null;

        InputStream is = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                is = processResultSet(query, rs, false);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return is;
    }

    /**
     * Used for loading session objects for the database
     * 
     * @param sessionId
     * @return the Session
     * @exception BusinessObjectException
     */
    public Session loadSession(final String sessionId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-session");
        Connection cxn = null;
        Statement ps = null;
        SessionImpl session = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();

                // The session id is bound as the optional type "xs:string?", while other ids in
                // this class use "xs:string".
                ps.setVariable("session-id", "xs:string?", sessionId);
                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                final TypedArrayList list = DataManagerListBuilder.buildSessionList(rs, this, query);
                // Exactly one session must match the id. More than one raises
                // MultipleSessionsForIdException, and none raises NoSessionFoundException, each
                // carrying the id.
                if (list.size() != 1) {
                    if (list.size() > 1) {
                        final MultipleSessionsForIdException msfie = new MultipleSessionsForIdException();
                        msfie.setArguments(sessionId);
                        throw new BusinessObjectException(msfie);
                    } else {
                        final NoSessionFoundException nsfe = new NoSessionFoundException();
                        nsfe.setArguments(sessionId);
                        throw new BusinessObjectException(nsfe);
                    } // end if-else
                } // end if-else

                session = (SessionImpl) list.get(0);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return session;
    }

    /**
     * Used for loading transaction objects for the database
     * 
     * @param transactionId
     * @return the Transaction
     * @exception BusinessObjectException
     */
    public final Transaction loadTransaction(String transactionId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-transaction");
        Statement ps = null;
        Connection cxn = null;
        TransactionImpl trans = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("transaction-id", "xs:string", transactionId);

                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                final TypedArrayList list = DataManagerListBuilder.buildTransactionList(rs, this, query);
                // Exactly one transaction must match. Duplicates and no match are reported
                // separately, each with the transaction id.
                if (list.size() != 1) {
                    if (list.size() > 1) {
                        final MultipleTransactionsForIdException mtfie = new MultipleTransactionsForIdException();
                        mtfie.setArguments(transactionId);
                        throw new BusinessObjectException(mtfie);
                    } else {
                        final NoTransactionFoundException ntfe = new NoTransactionFoundException();
                        ntfe.setArguments(transactionId);
                        throw new BusinessObjectException(ntfe);
                    } // end if-else
                } // end if-else

                trans = (TransactionImpl) list.get(0);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return trans;
    }

    /**
     * Used for loading Backup object from the database
     * 
     * 
     * @return the Backup
     * @exception BusinessObjectException
     */
    public final BackupInstruction loadBackupInstruction() throws BusinessObjectException {
        Statement ps = null;
        Connection cxn = null;
        BackupInstructionImpl backup = null;

        synchronized (LOCK_CONNECTION) {
            try {

                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                // This query is a literal and is not built through PrepareQuery. It is also the
                // only load here with no null check on the result set.
                String query = "declare namespace x = 'root'; x:list-server-backup()";

                ResultSet rs = ps.execute(query);

                final BackupDescriptor dataObject = DataObjectFactory.createBackupDescriptor(rs);
                logDataObject(query, dataObject);

                // The backup object takes its id from the descriptor's name, as no id is passed
                // in.
                backup = new BackupInstructionImpl(dataObject.getName(), this);
                backup.setDataObject(dataObject);
                backup.setDataManager(this);

            } catch (Exception e) {
                throw new BusinessObjectException(e);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return backup;
    }

    /**
     * loadList from xql
     * 
     * @param listType
     * @return the list
     * @exception BusinessObjectException
     */
    public TypedArrayList loadList(int listType) throws BusinessObjectException {
        // Type 10 (sessions) and type 11 (transactions) get special connection handling below.
        // Types 1 and 15 both build a user list.
        String query = m_prepareQuery.prepare(DataManagerListBuilder.getListQuery(new Integer(listType)));
        Statement ps = null;
        Connection cxn = null;
        TypedArrayList list;

        // This placeholder is always overwritten before the level is changed. It is read back only
        // for type 11.
        int oldTrxIsolation = 2;
        synchronized (LOCK_CONNECTION) {
            try {

                switch (listType) {
                case 10: // sessions
                    // Session lists run on this instance's own m_xqlConnection, not on a peer
                    // connection. The finally block leaves it open, so any change here must keep
                    // case 10 out of closeConnection.
                    cxn = m_xqlConnection;
                    oldTrxIsolation = cxn.getTransactionIsolation();
                    break;
                default:
                    cxn = DataManager.getPeerConnection(this);
                    oldTrxIsolation = cxn.getTransactionIsolation();
                    break;
                } // end switch

                ps = cxn.createStatement();
                switch (listType) {
                case 11: // transactions
                    // Transaction lists are read at isolation level 0. The level is changed after
                    // the statement is created and before it runs. The finally block restores the
                    // level read above.
                    cxn.setTransactionIsolation(0);
                    break;
                }

                ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                switch (listType) {
                case 1:
                    list = DataManagerListBuilder.buildUserList(rs, this, query);
                    break;
                case 2:
                    list = DataManagerListBuilder.buildGroupList(rs, this, query);
                    break;
                case 3:
                    list = DataManagerListBuilder.buildDatabaseList(rs, this, query);
                    break;
                case 4:
                    list = DataManagerListBuilder.buildAdapterList(rs, this, query);
                    break;
                case 13:
                    list = DataManagerListBuilder.buildPathAliasList(rs, this, query);
                    break;
                case 5:
                    list = DataManagerListBuilder.buildDataSourceList(rs, null, this, query);
                    break;
                case 9:
                    list = DataManagerListBuilder.buildLockList(rs, this, query);
                    break;
                case 10:
                    list = DataManagerListBuilder.buildSessionList(rs, this, query);
                    break;
                case 11:
                    list = DataManagerListBuilder.buildTransactionList(rs, this, query);
                    break;
                case 15:
                    list = DataManagerListBuilder.buildUserList(rs, this, query);
                    break;
                // An unknown type is rejected only after the query has already been run. The query
                // for it was also prepared before the lock was taken.
                default: {
                    final UnknownListTypeException ulte = new UnknownListTypeException();
                    ulte.setArguments(listType);
                    throw new BusinessObjectException(ulte);
                }
                }// end switch

                // Warnings are taken from the statement and recorded only when present. They are
                // keyed by the returned list object itself.
                if (ps.getWarnings() != null)
                    m_listWarnings.put(list, new BusinessObjectWarning(ps.getWarnings()));

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                switch (listType) {
                case 11:
                    try {
                        // A failure while restoring the isolation level is swallowed. It must not
                        // hide the exception already thrown from the try block.
                        cxn.setTransactionIsolation(oldTrxIsolation);
                    } catch (Exception e) {
                        // failure to restore the isolation level is ignored
                    }
                    break;
                }
                closeStatement(ps);
                // Only the shared session connection (type 10) is left open. Every peer connection
                // is closed here, even when listing fails.
                switch (listType) {
                case 10:
                    // the shared session connection stays open
                    break;
                default:
                    closeConnection(cxn);
                    break;
                } // end switch
            } // end try-catch-finally
        } // end synchronized block

        return list;
    }

    /**
     * LoadList for a specific BO
     * 
     * @param listType
     * @param parent a BO type
     * @return the list
     * @exception BusinessObjectException
     */
    public final TypedArrayList loadList(int listType, BusinessObject parent) throws BusinessObjectException {
        String query = m_prepareQuery.prepare(DataManagerListBuilder.getListQuery(new Integer(listType)));
        Statement ps = null;
        Connection cxn = null;
        TypedArrayList list;

        synchronized (LOCK_CONNECTION) {
            try {

                if (listType == 8) { // documents in a collection
                    cxn = DataManager.getPeerConnection(this);
                    ps = cxn.createStatement();

                    // For documents the collection URI is written into the query text. The other
                    // list types pass the parent id as the "parent" variable.
                    query = setCollectionURIInQuery(query, parent);
                    final ResultSet rs = ps.execute(query);
                    // The document list arrives as a single item, so the cursor is moved onto it
                    // before its stream is read.
                    rs.next(); // pull the document off the ResultSet
                    // The result stream can be read only once. With result printing on, it is
                    // copied to a byte array, logged, and the copy is parsed instead.
                    if (PRINT_QUERY_RESULTS) {
                        final byte[] b = StreamHelper.copy(rs.getBinaryStream());
                        logResults(query, b);

                        final InputStream stream = new ByteArrayInputStream(b);
                        // For type 8 the parent must be a Collection. For type 5 below it must be
                        // an Adapter. Any other parent fails the cast with an unchecked exception
                        // that is not wrapped.
                        list = parseDocumentListStream(stream, (Collection) parent, this);
                    } else
                        list = parseDocumentListStream(rs, (Collection) parent, this);
                } else {
                    cxn = DataManager.getPeerConnection(this);
                    ps = cxn.createStatement();

                    final String parentID = parent.getId();
                    ps.setVariable("parent", "xs:string", parentID);
                    ResultSet rs = ps.execute(query);
                    assert rs != null : "Error: the result set should not be NULL.";

                    switch (listType) {
                    case 5:
                        list = DataManagerListBuilder.buildDataSourceList(rs, (Adapter) parent, this, query);
                        break;
                    case 15:
                        list = DataManagerListBuilder.buildUserList(rs, this, query);
                        break;
                    case 6:
                        // Only this builder receives the parent id instead of the query text.
                        list = DataManagerListBuilder.buildCollectionListByDatabase(rs, this, parentID);
                        break;
                    case 16:
                        list = DataManagerListBuilder.buildCollectionListByDatasource(rs, this, query);
                        break;
                    default: {
                        final UnknownListTypeException ulte = new UnknownListTypeException();
                        ulte.setArguments(listType);
                        throw new BusinessObjectException(ulte);
                    }
                    } // end switch
                } // end if-else

                // The warning check is the same as in loadList(int): only non-null warnings are
                // stored.
                if (ps.getWarnings() != null)
                    m_listWarnings.put(list, new BusinessObjectWarning(ps.getWarnings()));

            } catch (IOException ioe) {
                throw new BusinessObjectException(ioe);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                // Both branches open a peer connection, so both are always closed here.
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return list;
    }

    /**
     * Deletes the given user on the server.
     * 
     * @param user the User to be deleted
     * @exception BusinessObjectException
     */
    public void deleteUser(final User user) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("drop-user");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("user-id", "xs:string", user.getId());
                // With result printing on, the drop runs through execute and its result set is
                // passed to drainToCheckForException. Otherwise executeUpdate runs it with no
                // result to read.
                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                // Warnings are read from the statement after it runs and attached to the user.
                // This happens before finally closes the statement.
                addWarningToBusinessObject(ps, user);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }

    /**
     * Deletes the given group on the server.
     * 
     * @param group the Group to be deleted
     * @exception BusinessObjectException
     */
    public void deleteGroup(final Group group) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("drop-group");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();

                ps.setVariable("name", "xs:string", group.getId());

                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                // Warnings must be read before finally closes the statement.
                addWarningToBusinessObject(ps, group);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }

    /**
     * Deletes the given database on the server.
     * 
     * @param database the Database to be deleted
     * @exception BusinessObjectException
     */
    public void deleteDatabase(final Database database) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("delete-database");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("name", "xs:string", database.getId());

                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                // Variables are cleared after the delete and before warnings are collected. Any
                // warnings must therefore come from the statement, not from its bound variables.
                ps.clearVariables();
                addWarningToBusinessObject(ps, database);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }

    /**
     * Deletes the given collection of a database on the server.
     * 
     * @param parentDatabase
     * @param collection the Collection to be deleted
     * @exception BusinessObjectException
     */
    public void deleteCollection(final Database parentDatabase, final Collection collection) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("delete-collection");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                // A collection is identified by its URI, built from the database id and collection
                // id with no document part.
                ps.setVariable("name", "xs:string", DataManager.constructURI(parentDatabase.getId(), collection.getId(), null));

                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                addWarningToBusinessObject(ps, collection);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }
}
