/*
 * Gives clients the server-level entry point of the business-object API by forwarding each call
 * either to a ServerImpl or straight to the shared DataManager. createServer builds the proxy, its
 * ServerImpl and the data manager link together. Methods that need server state call loadImpl
 * first, which rebuilds the ServerImpl from the id and data manager if none is attached. Lookups
 * such as getUser or getDatabase return fresh proxies that hold only an id and the data manager.
 * List, query, session and stored-procedure calls go to the data manager and return its results,
 * wrapping documents, data sources and backup instructions in proxies.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.CachedDocument;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryContext;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 * Proxy for a TLApi business object: Server.
 * 
 */
public final class ServerProxy extends AbstractProxy implements Server {
    /**
     * Private, so instances come only from createServer, which also attaches the implementation
     * and the data manager.
     */
    private ServerProxy(String serverId) {
        super(serverId);
    }

    /**
     * Builds a fully wired server. The proxy and its ServerImpl share the same id and DataManager,
     * so delegated calls and direct data-manager calls act on the same backend.
     */
    public static Server createServer(String serverId, DataManager dm) {
        ServerProxy server = new ServerProxy(serverId);

        // Create a new server implementation bound to the data manager
        ServerImpl serverImpl = new ServerImpl(serverId, dm);

        // Both the impl and the data manager must be set before use, since most methods call
        // getDataManager() directly.
        server.setImpl(serverImpl);
        server.setDataManager(dm);
        return server;
    }

    /**
     * Builds a ServerImpl from the current id and data manager only when none is attached. An
     * existing impl is kept, so state held on it survives later calls.
     */
    protected final void loadImpl() throws BusinessObjectException {
        if (getImpl() == null) {
            m_impl = new ServerImpl(getId(), getDataManager());
        }
    }

    /**
     * Forwards without calling loadImpl, so it relies on the impl attached by createServer or by
     * an earlier loadImpl.
     */
    public final void refresh() throws BusinessObjectException {
        getImpl().refresh();
    }

    // Server requests
    public final void update() throws BusinessObjectException {
        // Ensures an impl exists before the cast. The cast holds because both createServer and
        // loadImpl install a ServerImpl.
        loadImpl();
        ((Server) getImpl()).update();
    }

    public final void delete() throws BusinessObjectException {
        loadImpl();
        ((Server) getImpl()).delete();
    }

    public final TypedArrayList getAllUsers() throws BusinessObjectException {
        // Lists come straight from the data manager, keyed by the numeric list kind each getAll
        // method passes through unchanged. No impl is needed.
        return getDataManager().loadList(1);
    }

    public final TypedArrayList getAllGroups() throws BusinessObjectException {
        return getDataManager().loadList(2);
    }

    /**
     * Returns a new, unloaded proxy on each call and looks nothing up here. An unknown id is only
     * noticed when the UserProxy later loads its data, and two calls with the same id give two
     * distinct objects.
     */
    public final User getUser(String userId) {
        UserProxy proxy = new UserProxy(userId);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    /**
     * Like getUser, this returns a fresh proxy sharing this server's data manager, with no lookup
     * performed.
     */
    public final Group getGroup(String groupId) {
        GroupProxy proxy = new GroupProxy(groupId);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    public final Database getDatabase(String databaseId) {
        DatabaseProxy proxy = new DatabaseProxy(databaseId);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    public final Adapter getAdapter(String adapterId) {
        AdapterProxy proxy = new AdapterProxy(adapterId);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    /**
     * Unlike the neighbouring getters, logs come through the ServerImpl rather than a new proxy,
     * so loadImpl runs first.
     */
    public final Log getLog(String logId) throws BusinessObjectException {
        loadImpl();
        return ((Server) getImpl()).getLog(logId);
    }

    public final PathAlias getPathAlias(String pathAliasId) {
        PathAliasProxy proxy = new PathAliasProxy(pathAliasId);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    /**
     * The data manager's result is cast to BackupInstructionImpl and wrapped in a proxy that
     * already holds it, so the proxy needs no later load. Any other result type fails the cast
     * with ClassCastException.
     */
    public final BackupInstruction getBackupInstruction()
            throws BusinessObjectException {
        BackupInstructionImpl impl = (BackupInstructionImpl) getDataManager()
                .loadBackupInstruction();
        BackupInstructionProxy proxy = new BackupInstructionProxy(impl.getId(),
                impl);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    public final TypedArrayList getAllDatabases() throws BusinessObjectException {
        return getDataManager().loadList(3);
    }

    public final TypedArrayList getAllAdapters() throws BusinessObjectException {
        return getDataManager().loadList(4);
    }

    public final TypedArrayList getAllLogs() throws BusinessObjectException {
        loadImpl();
        return ((Server) getImpl()).getAllLogs();
    }

    public final TypedArrayList getAllPathAliases()
            throws BusinessObjectException {
        return getDataManager().loadList(13);
    }

    /**
     * The argument must be an AbstractProxy, or the cast throws ClassCastException. The data
     * manager link is set before saving. saveUser gets false here, while UserImpl.update passes
     * true.
     */
    public final void addUser(User newUser) throws BusinessObjectException {
        // connect the newly created user with the data manager
        ((AbstractProxy) newUser).setDataManager(getDataManager());

        // save the new user object
        getDataManager().saveUser(newUser, false);
    }

    public final void addGroup(Group newGroup) throws BusinessObjectException {
        // connect the newly created group with the data manager
        ((AbstractProxy) newGroup).setDataManager(getDataManager());

        // save the new group object
        getDataManager().saveGroup(newGroup, false);
    }

    public final void addDatabase(Database newDatabase)
            throws BusinessObjectException {
        // connect the newly created database with the data manager
        ((AbstractProxy) newDatabase).setDataManager(getDataManager());

        // save the new database object
        getDataManager().saveDatabase(newDatabase, false);
    }

    public final void addAdapter(Adapter newAdapter) {
        // connect the newly created adapter with the data manager
        ((AbstractProxy) newAdapter).setDataManager(getDataManager());

        // save the new adapter object
        getDataManager().saveAdapter();
    }

    /**
     * Requires a PathAliasProxy specifically, which is a narrower cast than the AbstractProxy used
     * by addUser, addGroup and addDatabase.
     */
    public final void addPathAlias(PathAlias newPathAlias)
            throws BusinessObjectException {
        // connect the newly created path alias with the data manager
        ((PathAliasProxy) newPathAlias).setDataManager(getDataManager());

        // save the new path alias object
        getDataManager().savePathAlias(newPathAlias, false);
    }

    public final Session connect(String userName, String password)
            throws BusinessObjectException {
        // Login goes through the ServerImpl, which produces the Session that is returned.
        loadImpl();
        return ((Server) getImpl()).connect(userName, password);
    }

    public final TypedArrayList getAllSessions() throws BusinessObjectException {
        return getDataManager().loadList(10);
    }

    public final TypedArrayList getAllTransactions()
            throws BusinessObjectException {
        return getDataManager().loadList(11);
    }

    public final TypedArrayList getLocks() throws BusinessObjectException {
        return getDataManager().loadList(9);
    }

    public final void disconnect() throws BusinessObjectException {
        loadImpl();
        ((Server) getImpl()).disconnect();
    }

    public final void logoff() throws BusinessObjectException {
        loadImpl();
        ((Server) getImpl()).logoff();
    }

    public final Configuration getConfiguration(String configurationId)
            throws BusinessObjectException {
        loadImpl();
        return ((Server) getImpl()).getConfiguration(configurationId);
    }

    public final TypedArrayList getAllConfiguration()
            throws BusinessObjectException {
        loadImpl();
        return ((Server) getImpl()).getAllConfiguration();
    }

    public final void setDescription(String newDescription)
            throws BusinessObjectException {
        loadImpl();
        getImpl().setDescription(newDescription);
    }

    public final void terminateAllSessions() throws BusinessObjectException {
        // Session termination bypasses the impl and goes straight to the data manager.
        // terminateSession(String) uses the same killActiveSession call as
        // SessionImpl.terminateSession.
        getDataManager().killAllSessions();
    }

    public final void terminateSession(String sessionId)
            throws BusinessObjectException {
        getDataManager().killActiveSession(sessionId);
    }

    public final Session getSession(String sessionId)
            throws BusinessObjectException {
        return getDataManager().loadSession(sessionId);
    }

    public final void updateConfiguration(String configurationId,
            Configuration newConfiguration) throws BusinessObjectException {
        loadImpl();
        ((Server) getImpl()).updateConfiguration(configurationId,
                newConfiguration);
    }

    public final CachedDocument cachedQuery(String statement)
            throws BusinessObjectException {
        // Convenience overload that passes a null QueryContext on.
        return cachedQuery(statement, null);
    }

    public final CachedDocument cachedQuery(String statement,
            QueryContext context) throws BusinessObjectException {
        // Unlike query, the result is returned as the data manager yields it, without being
        // wrapped in a DocumentProxy.
        return getDataManager().executeCachedQuery(statement, context, null);
    }

    public final Document query(String statement) throws BusinessObjectException {
        return query(statement, (OutputSequence) null);
    }

    public final Document query(String statement, OutputSequence sequence)
            throws BusinessObjectException {
        // The proxy is built before the statement runs. If executeQuery throws, the proxy is
        // discarded and nothing is returned.
        DocumentProxy proxy = new DocumentProxy(statement, null, false,
                "unspecified");
        DocumentImpl impl = (DocumentImpl) getDataManager().executeQuery(
                statement, sequence);
        // The executeQuery result is cast to DocumentImpl and attached, so the returned document
        // is already loaded.
        proxy.setImpl(impl);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    public final Document query(String statement, OutputSequence sequence,
            QueryContext context) throws BusinessObjectException {
        DocumentProxy proxy = new DocumentProxy(statement, null, false,
                "unspecified");
        // Differs from the two-argument overload only in passing the QueryContext through to
        // executeQuery.
        DocumentImpl impl = (DocumentImpl)getDataManager().executeQuery(statement, sequence, context);
        proxy.setImpl(impl);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    public Document query(String statement, ContentHandler handler)
            throws BusinessObjectException {
        DocumentProxy proxy = new DocumentProxy(statement, null, false,
                "unspecified");
        // The SAX ContentHandler is handed to executeQuery in place of an output sequence. The
        // returned proxy still wraps the DocumentImpl it yields.
        DocumentImpl impl = (DocumentImpl) getDataManager().executeQuery(
                statement, handler);
        proxy.setImpl(impl);
        proxy.setDataManager(getDataManager());
        return proxy;
    }

    public final void setCurrentSession(Session session)
            throws BusinessObjectException {
        // session must be non-null; the impl switches the data manager and keeps it as the current session.
        loadImpl();
        ((Server) getImpl()).setCurrentSession(session);
    }

    /**
     * Here the argument is cast to AbstractBusinessObject, not AbstractProxy, before the data
     * manager is attached and the word list is saved.
     */
    public final void addWordList(WordList wordList)
            throws BusinessObjectException {
        ((AbstractBusinessObject) wordList).setDataManager(getDataManager());
        getDataManager().saveWordList(wordList);
    }

    public final String[] getWordListIds() throws BusinessObjectException {
        return getDataManager().getWordListIds();
    }

    public TypedArrayList getJavaFunctionList() throws BusinessObjectException {
        return getDataManager().getJavaFunctionInfo();
    }

    public final WordList getWordList(String wordListId)
            throws BusinessObjectException {
        return getDataManager().loadWordList(wordListId);
    }

    public final TypedArrayList getAllDataSources()
            throws BusinessObjectException {
        return getDataManager().loadList(5);
    }

    /**
     * Finds the data source's parent adapter by scanning every data source. It then loads the
     * source with that adapter and wraps it in a proxy subclass chosen by its kind.
     */
    public final DataSource getDataSource(String dataSourceId)
            throws BusinessObjectException {

        TypedArrayList dsList = null;
        Adapter adapter = null;

        dsList = getAllDataSources();
        // The loop has no break. If several entries share the id, the adapter of the last one is
        // used. If none match, the adapter stays null and is passed on as null.
        for (int i = 0; i < dsList.size(); i++) {
            if (((DataSource) dsList.get(i)).getId().equals(dataSourceId)) {
                adapter = ((DataSource) dsList.get(i)).getParentAdapter();
            }
        }

        DataSourceImpl impl = (DataSourceImpl) getDataManager()
                .loadDataSource(dataSourceId, adapter);

        DataSourceProxy proxy;

        // Native is tested before SQL, so a source reporting both becomes a NativeDataSourceProxy,
        // and one that is neither becomes a MiscDataSourceProxy. Each proxy takes its parent
        // adapter from the loaded impl, not from the scan above.
        if (impl.isNative()) {
            proxy = new NativeDataSourceProxy(dataSourceId, impl
                    .getParentAdapter());
        } else if (impl.isSQL()) {
            proxy = new SQLDataSourceProxy(dataSourceId, impl.getParentAdapter());
        } else {
            proxy = new MiscDataSourceProxy(dataSourceId, impl
                    .getParentAdapter());
        }
        // Attaching the loaded impl means the returned proxy needs no further load.
        proxy.setImpl(impl);
        proxy.setDataManager(getDataManager());

        return proxy;
    }

    public void setLogPrintWriter(PrintWriter pw) {
        getDataManager().setLogPrintWriter(pw);
    }

    public Transaction getTransaction(String transactionId)
            throws BusinessObjectException {
        return getDataManager().loadTransaction(transactionId);
    }

    public Session getCurrentSession() throws BusinessObjectException {
        loadImpl();
        return ((Server) getImpl()).getCurrentSession();
    }

    public void setTransactionUsageOnConnection(boolean useTransactions)
            throws BusinessObjectException {
        // Sets the default on the data manager and does not touch the impl or call loadImpl.
        getDataManager().setDefaultTransactionUsage(useTransactions);

    }

    public String getProductVersion() throws BusinessObjectException {
        loadImpl();
        return ((Server) getImpl()).getProductVersion();
    }

    public void provideDataManager(AbstractBusinessObject busObject) {
        // Lets another business object share this server's data manager, read through the
        // AbstractProxy accessor.
        busObject.setDataManager(super.getDataManager());
    }

    public void getStoredProcs(OutputSequence pipe)
            throws BusinessObjectException {
        getDataManager().getStoredProcedureList(pipe);

    }

    public void saveStoredProcs(String name, String query)
            throws BusinessObjectException {
        getDataManager().saveStoredProcedure(name, query);

    }

    public void deleteStoredProcs(String id) throws BusinessObjectException {
        getDataManager().deleteStoredProcedure(id);
    }

    public DataReport getReplicationInfo() throws BusinessObjectException {
        return getDataManager().getReplicationInfo();
    }

    public boolean saveReplicationInfo(Hashtable contents)
            throws BusinessObjectException {
        // Passes this server's id along with the table of settings, and returns the data manager's
        // boolean result unchanged.
        return getDataManager().saveReplicationInfo(getId(), contents);
    }

    public TypedArrayList getReplicationRelations()
            throws BusinessObjectException {
        return getDataManager().getReplicationRelations();
    }

    public void setQueryOptions(Map options) {
        // This setter and updateQueryOptions only forward the map to separate data-manager calls;
        // neither merges anything here.
        getDataManager().setQueryOptions(options);
    }
    
    public void updateQueryOptions(Map options) {
       getDataManager().updateQueryOptions(options);
    }
    
    public Map getQueryOptions() {
       return getDataManager().getQueryOptions();
    }

    public String getXQVersionSpec() throws BusinessObjectException {
        // The getter reads through getServerXQueryVersion, while the setter and the plural getter
        // use the XQVersionSpec calls.
        return getDataManager().getServerXQueryVersion();
    }

    public String[] getXQVersionSpecs() {
        return getDataManager().getXQVersionSpecs();
    }

    public void setXQVersionSpec(String version) {
        getDataManager().setXQVersionSpec(version);
    }

    public List getFullTextLanguages() {
        return getDataManager().getFTLanguages();
    }
    
    public Map getJMSDSVendors() throws BusinessObjectException {
       // Forwards to the data manager and, unlike the full-text language list above, may throw
       // BusinessObjectException.
       return getDataManager().getJMSDSVendors();
    }
}
