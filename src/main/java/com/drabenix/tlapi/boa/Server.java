/*
 * Declares the server business object, the root from which users, groups, databases, adapters,
 * logs, path aliases, data sources, word lists and Java functions are read, listed or added. It
 * also covers connecting and disconnecting, sessions and transactions, queries, replication
 * information, stored procedures and query options. Lookups by id return single objects, while the
 * getAll methods return a TypedArrayList. setCurrentSession and getCurrentSession pair up to set
 * and read the current session.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AbstractBusinessObject;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryContext;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 * Server provides access to users, groups, databases, adapters and other services.
 *
 * @see BusinessObject
 * @see Securable
 */
public interface Server extends BusinessObject {
    public TypedArrayList getAllUsers() throws BusinessObjectException;
    public TypedArrayList getAllGroups() throws BusinessObjectException;
    /**
     * Takes a user id and password and returns a Session object.
     */
    public Session connect(String id, String password) throws BusinessObjectException;
    public User getUser(String id) throws BusinessObjectException;
    public Group getGroup(String id) throws BusinessObjectException;
    public Database getDatabase(String id) throws BusinessObjectException;
    public Adapter getAdapter(String id) throws BusinessObjectException;
    public Log getLog(String id) throws BusinessObjectException;
    public PathAlias getPathAlias(String id) throws BusinessObjectException;
    public BackupInstruction getBackupInstruction() throws BusinessObjectException;
    public TypedArrayList getAllDatabases() throws BusinessObjectException;
    public TypedArrayList getAllAdapters() throws BusinessObjectException;
    public TypedArrayList getAllLogs() throws BusinessObjectException;
    public TypedArrayList getAllPathAliases() throws BusinessObjectException;
    public void addUser(User businessObject) throws BusinessObjectException;
    public void addGroup(Group businessObject) throws BusinessObjectException;
    public void addDatabase(Database businessObject) throws BusinessObjectException;
    public void addAdapter(Adapter businessObject) throws BusinessObjectException;
    public void addPathAlias(PathAlias businessObject) throws BusinessObjectException;
    public TypedArrayList getAllSessions() throws BusinessObjectException;
    public TypedArrayList getAllTransactions() throws BusinessObjectException;
    public TypedArrayList getLocks() throws BusinessObjectException;
    public void disconnect() throws BusinessObjectException;
    public void logoff() throws BusinessObjectException;
    /**
     * terminateAllSessions takes no argument, while terminateSession ends the one session named by
     * its id.
     */
    public void terminateAllSessions() throws BusinessObjectException;
    public void terminateSession(String sessionId) throws BusinessObjectException;
    public Session getSession(String id) throws BusinessObjectException;
    public Transaction getTransaction(String id) throws BusinessObjectException;
    public Configuration getConfiguration(String id) throws BusinessObjectException;
    /**
     * Takes an id and a Configuration object for that id; getConfiguration reads one back by the
     * same id.
     */
    public void updateConfiguration(final java.lang.String id,
        final Configuration configurationBO) throws BusinessObjectException;

    /**
     * returns all Configurations
     **/
    public TypedArrayList getAllConfiguration() throws BusinessObjectException;
    /**
     * The cached variants return a CachedDocument instead of a Document. The second overload also
     * takes a QueryContext.
     */
    public CachedDocument cachedQuery(String query) throws BusinessObjectException;
    public CachedDocument cachedQuery(String cQuery, QueryContext ctx) throws BusinessObjectException;

    /**
     * The query overloads differ only in their extra arguments: none, an OutputSequence, a SAX
     * ContentHandler, or an OutputSequence together with a QueryContext. All of them return a
     * Document.
     */
    public Document query(String query) throws BusinessObjectException;
    public Document query(String query, OutputSequence os) throws BusinessObjectException;
    /**
     * An XQueryContentHandler is a ContentHandler, so it can be passed here to receive its binary
     * and atomic-value callbacks.
     */
    public Document query(String query, ContentHandler handler) throws BusinessObjectException;
    public Document query(String query, OutputSequence os, QueryContext ctx) throws BusinessObjectException;

    public void setCurrentSession(Session session) throws BusinessObjectException;

    public DataSource getDataSource(String id) throws BusinessObjectException;
    public void addWordList(WordList wordList) throws BusinessObjectException;
    public String [] getWordListIds() throws BusinessObjectException;
    public TypedArrayList getJavaFunctionList() throws BusinessObjectException;
    public WordList getWordList(String id) throws BusinessObjectException;
    public TypedArrayList getAllDataSources() throws BusinessObjectException;
    /**
     * Takes a PrintWriter and, unlike most methods here, declares no BusinessObjectException.
     */
    public void setLogPrintWriter(PrintWriter out);

    // = = SESSION CONTEXT = =
    public Session getCurrentSession() throws BusinessObjectException;
    public void setTransactionUsageOnConnection( boolean flag ) throws BusinessObjectException;

    public String getProductVersion() throws BusinessObjectException;

    /**
     * Returns a DataReport, which pairs a list of records with an ErrorReport of errors keyed by
     * record index. saveReplicationInfo takes a Hashtable request and returns a boolean.
     */
    public DataReport getReplicationInfo() throws BusinessObjectException;
    public boolean saveReplicationInfo(Hashtable repRequest ) throws BusinessObjectException;
    public TypedArrayList getReplicationRelations() throws BusinessObjectException;
    /**
     * Takes an AbstractBusinessObject from the impl package rather than a public interface type,
     * and declares no checked exception.
     */
    public void provideDataManager( AbstractBusinessObject manager );
    /**
     * Receives an OutputSequence and returns nothing. saveStoredProcs and deleteStoredProcs
     * address stored procedures by a provider id.
     */
    public void getStoredProcs( OutputSequence repRequest ) throws BusinessObjectException;
    public void saveStoredProcs( String providerId, String content )
    								throws BusinessObjectException;
    public void deleteStoredProcs( String providerId ) throws BusinessObjectException;

    /**
     * setQueryOptions and updateQueryOptions both take a Map, and getQueryOptions returns one.
     * None of the three declares a checked exception.
     */
    public void setQueryOptions( Map options );
    public void updateQueryOptions( Map options );
    public Map getQueryOptions();
    /**
     * Only this getter declares BusinessObjectException; getXQVersionSpecs and setXQVersionSpec
     * declare none.
     */
    public String getXQVersionSpec() throws BusinessObjectException;
    public String [] getXQVersionSpecs();
    public void setXQVersionSpec( String version );
    public List getFullTextLanguages();

    public Map getJMSDSVendors() throws BusinessObjectException;
}
