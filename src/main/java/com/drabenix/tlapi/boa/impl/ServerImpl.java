/*
 * Server-side business object that forwards almost every call to the DataManager held by
 * AbstractImpl, then wraps the results in proxies that carry that same DataManager. Configuration
 * entries are loaded lazily in one pass that fills a map, the list and a set of Log objects. Log
 * objects are built from ids under the logger prefix and joined to appender configurations found
 * under the appender prefix. The configuration map doubles as the "already loaded" flag for the
 * log and configuration getters, and refresh rebuilds all of it. The current session and the
 * product version are also held here.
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 * This is the implementation class for Server.
 * 
 */
public final class ServerImpl
	extends AbstractImpl
	implements Server
{
	/**
	 * Configuration objects keyed by their getId(); a non-null value is what the lazy getters take
	 * to mean that loading has already happened.
	 */
	private Map m_configurationMap;
	/**
	 * The list exactly as returned by loadConfigurations, handed out unchanged by
	 * getAllConfiguration.
	 */
	private TypedArrayList m_configurationList;

	/**
	 * LogImpl instances keyed by the full configuration id of their logger entry; filled only by
	 * loadConfigurationDataFromServer.
	 */
	private Map m_logMap;

	/**
	 * Prefix matched with startsWith, so every id below this path becomes a Log.
	 */
	private final static String LOG_PATH = "logmanager.loggers";
	/**
	 * Prefix for appender entries; their last dotted segment becomes the key that loggers use to
	 * find them.
	 */
	private final static String LOG_APPENDER_PATH = "logmanager.appenders";

	/**
	 * Session set by connect or setCurrentSession and returned as-is by getCurrentSession; stays
	 * null until one of them succeeds.
	 */
	private Session m_session;

	/**
	 * Product version cached after the first non-null answer from the data manager.
	 */
	private String m_productVersion;

	/**
	 * Create a ServerImpl.
	 */
	public ServerImpl(String serverId, DataManager dataManager)
	{
		super(serverId, dataManager);
	}
	
	/**
	 * @see com.drabenix.tlapi.boa.impl.AbstractImpl#setDataObject(Object)
	 */
	public final void setDataObject( Object obj )
	{
		// Always throws, so callers cannot attach a data object to a server.
		throw new UnsupportedOperationException("Server object does not have a data object");
	}


	/* (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.impl.AbstractBusinessObject#refresh()
	 */
	public final void refresh() throws BusinessObjectException
	{
		// Rebuilds every configuration structure from scratch, replacing earlier Log objects
		// instead of updating them.
		loadConfigurationDataFromServer();
	}
	
	public final void update() throws BusinessObjectException
	{
		getDataManager().saveServer();
	}
	
	public final void delete() throws BusinessObjectException
	{
		//do nothing
	}

	/**
	 * @see Server#getAllUsers()
	 */
	public final TypedArrayList getAllUsers() throws BusinessObjectException
	{
		// loadList takes a fixed list code. The warning from that load is stored with setWarning
		// before the list is returned, and the other list getters follow the same pattern.
		TypedArrayList lst = getDataManager().loadList( 1 );
		setWarning(getDataManager().getListWarning( lst ));
		return lst;
	}

	/**
	 * @see Server#getAllGroups()
	 */
	public final TypedArrayList getAllGroups() throws BusinessObjectException
	{
		TypedArrayList lst = getDataManager().loadList( 2 );
		setWarning(getDataManager().getListWarning(lst));
		return lst;
	}

	/**
	 * @see Server#getUser(String)
	 */
	public final User getUser(String userId) throws BusinessObjectException
	{
		return (User) getDataManager().loadUser(userId);
	}

	/**
	 * @see Server#getGroup(String)
	 */
	public final Group getGroup(String groupId) throws BusinessObjectException
	{
		return (Group) getDataManager().loadGroup(groupId);
	}

	/**
	 * @see Server#getDatabase(String)
	 */
	public final Database getDatabase(String databaseId)
		throws BusinessObjectException
	{
		return (Database) getDataManager().loadDatabase(databaseId);
	}

	/**
	 * @see Server#getAdapter(String)
	 */
	public final Adapter getAdapter(String adapterId)
		throws BusinessObjectException
	{
		return (Adapter) getDataManager().loadAdapter(adapterId);
	}

	/**
	 * @see Server#getLog(String)
	 */
	public final Log getLog(String logId) throws BusinessObjectException
	{
		// Loads on first use. Both maps are set in the same load, so checking only the
		// configuration map is enough before reading m_logMap.
		if( m_configurationMap == null )
		{
			loadConfigurationDataFromServer();
		}
		// Returns null for an id with no matching logger entry. The key is the full configuration
		// id, not just its last segment.
		return (Log) m_logMap.get(logId);
	}

	/**
	 * @see Server#getPathAlias(String)
	 */
	public final PathAlias getPathAlias(String pathAliasId)
		throws BusinessObjectException
	{
		return (PathAlias) getDataManager().loadPathAlias(pathAliasId);
	}

	/**
	 * @see Server#getBackupInstruction()
	 */
	public final BackupInstruction getBackupInstruction()
		throws BusinessObjectException
	{
		// The cast needs the data manager to return a BackupInstructionImpl. The impl is then
		// wrapped in a proxy that shares its id and this server's data manager.
		BackupInstructionImpl backupInstructionImpl =
			(BackupInstructionImpl) getDataManager().loadBackupInstruction();
		BackupInstructionProxy backupInstructionProxy = new BackupInstructionProxy(backupInstructionImpl.getId(),backupInstructionImpl);
		backupInstructionProxy.setDataManager(getDataManager());
		return backupInstructionProxy;
	}

	/**
	 * @see Server#getAllDatabases()
	 */
	public final TypedArrayList getAllDatabases() throws BusinessObjectException
	{
		TypedArrayList lst = getDataManager().loadList( 3 );
		setWarning(getDataManager().getListWarning( lst ));
		return lst;
	}

	/**
	 * @see Server#getAllAdapters()
	 */
	public final TypedArrayList getAllAdapters() throws BusinessObjectException
	{
		TypedArrayList lst = getDataManager().loadList( 4 );
		setWarning(getDataManager().getListWarning( lst ));
		return lst;
	}

	/**
	 * @see Server#getAllLogs()
	 */
	public final TypedArrayList getAllLogs() throws BusinessObjectException
	{
		if (m_configurationMap == null)
		{
			loadConfigurationDataFromServer();
		}
		// The Log class is resolved once and kept in the static field. The list is new on each
		// call, so changing it leaves m_logMap alone, and its order follows HashMap iteration
		// rather than configuration order.
		TypedArrayList logList =
			new TypedArrayList( logClass == null
				? ( logClass = classForName("com.drabenix.tlapi.boa.Log") ) : logClass );
		logList.addAll( m_logMap.values());
		return logList;
	}

	/**
	 * @see Server#getAllPathAliases()
	 */
	public final TypedArrayList getAllPathAliases()
		throws BusinessObjectException
	{
		TypedArrayList lst = getDataManager().loadList( 13 );
		setWarning(getDataManager().getListWarning( lst ));
		return lst;
	}

	/**
	 * @see Server#addUser(User)
	 */
	public final void addUser(User newUser) throws BusinessObjectException
	{
		// Saves first, then attaches the data manager. If saving throws, the proxy is left without
		// one; a non-UserProxy argument fails at the cast only after the save has run.
		getDataManager().saveUser(newUser, false);
		UserProxy userProxy = ((UserProxy) newUser);
		userProxy.setDataManager( getDataManager() );
	}

	/**
	 * @see Server#addGroup(Group)
	 */
	public final void addGroup(Group newGroup) throws BusinessObjectException
	{
		// Unlike addUser, the data manager is attached before saving, so the group is attached
		// even if the save then fails.
		GroupProxy groupProxy = ((GroupProxy) newGroup);
		groupProxy.setDataManager( getDataManager() );
		getDataManager().saveGroup(newGroup, false);
	}

	/**
	 * @see Server#addDatabase(Database)
	 */
	public final void addDatabase(Database newDatabase)
		throws BusinessObjectException
	{
		DatabaseProxy dbProxy = ((DatabaseProxy) newDatabase);
		dbProxy.setDataManager( getDataManager() );
		getDataManager().saveDatabase(newDatabase,false);
	}

	/**
	 * @see Server#addAdapter(Adapter)
	 */
	public final void addAdapter(Adapter newAdapter)
		throws BusinessObjectException
	{
		// The adapter argument is used only to attach the data manager after the save call.
		getDataManager().saveAdapter();
		AdapterProxy adapterProxy = ((AdapterProxy) newAdapter);
		adapterProxy.setDataManager( getDataManager() );
	}

	/**
	 * @see Server#addPathAlias(PathAlias)
	 */
	public final void addPathAlias(PathAlias newPathAlias)
		throws BusinessObjectException
	{
		getDataManager().savePathAlias(newPathAlias,false);
		PathAliasProxy pathAliasProxy = ((PathAliasProxy) newPathAlias);
		pathAliasProxy.setDataManager( getDataManager() );
	}

	/**
	 * @see Server#connect(String, String)
	 */
	public final Session connect(String userName, String password)
		throws BusinessObjectException
	{
		// The returned session also becomes the current session, replacing any earlier one.
		m_session = getDataManager().logon(userName, password);
		return m_session;
	}

	/**
	 * @see Server#getAllSessions()
	 */
	public final TypedArrayList getAllSessions() throws BusinessObjectException
	{
		TypedArrayList lst = getDataManager().loadList( 10 );
		setWarning(getDataManager().getListWarning(lst));
		return lst;
	}

	/**
	 * @see Server#getAllTransactions()
	 */
	public final TypedArrayList getAllTransactions()
		throws BusinessObjectException
	{
		TypedArrayList lst = getDataManager().loadList( 11 );
		setWarning(getDataManager().getListWarning(lst));
		return lst;
	}

	/**
	 * @see Server#getLocks()
	 */
	public final TypedArrayList getLocks()
		throws BusinessObjectException
	{
		TypedArrayList lst = getDataManager().loadList( 9 );
		setWarning(getDataManager().getListWarning(lst));
		return lst;

	}

	/**
	 * @see Server#disconnect()
	 */
	public final void disconnect() throws BusinessObjectException
	{
		getDataManager().disconnect();
	}

	/**
	 * @see Server#logoff()
	 */
	public final void logoff() throws BusinessObjectException
	{
		getDataManager().logoff();
	}

	/**
	 * @see Server#terminateAllSessions()
	 */
	public final void terminateAllSessions() throws BusinessObjectException
	{
		getDataManager().killAllSessions();
	}

	/**
	 * @see Server#terminateSession(String)
	 */
	public final void terminateSession(String sessionId)
		throws BusinessObjectException
	{
		getDataManager().killActiveSession(sessionId);
	}

	/**
	 * @see Server#getSession(String)
	 */
	public final Session getSession(String sessionId)
		throws BusinessObjectException
	{
		return getDataManager().loadSession(sessionId);
	}

	/**
	 * @see Server#updateConfiguration(String,Configuration)
	 */
	public final void updateConfiguration(String configurationId,
										  Configuration newConfiguration )
	throws BusinessObjectException
	{
		// The id argument is ignored; the configuration saves itself through its own update.
		newConfiguration.update();
	}

	/**
	 * @see Server#getAllConfiguration()
	 */
	public final TypedArrayList getAllConfiguration()
		throws BusinessObjectException
	{
		if (m_configurationMap == null)
		{
			loadConfigurationDataFromServer();
		}

		// Returns the same cached list instance on each call until refresh replaces it.
		return m_configurationList;
	}

	/**
	 * @see Server#getConfiguration(String)
	 */
	public final Configuration getConfiguration(String configurationId)
		throws BusinessObjectException
	{
		if (m_configurationMap == null)
		{
			loadConfigurationDataFromServer();
		}
		// The id is lowercased before lookup, and a null id throws NullPointerException here.
		return (Configuration) m_configurationMap.get(configurationId.toLowerCase());
	}

	private void loadConfigurationDataFromServer()
		throws BusinessObjectException
	{
		// All three structures are replaced before the data manager is asked for configurations.
		// This sets m_configurationMap to a new, non-null map on every call, including refresh.
		m_logMap = new HashMap();
		// Appenders are keyed by the short name after the last dot, because loggers refer to them
		// by that name.
		final Map appenderConfigurationMap = new HashMap();
		m_configurationMap = new HashMap();
		m_configurationList = getDataManager().loadConfigurations();
		setWarning(getDataManager().getListWarning(m_configurationList));
		final int size = m_configurationList.size();
		for (int i = 0; i < size; i++)
		{
			Configuration configuration =
				(Configuration) m_configurationList.get(i);

			final String configurationID = configuration.getId();
			m_configurationMap.put(configurationID, configuration);

			// Logger entries are checked before appender entries. An id that starts with neither
			// prefix is kept only in the general map and list.
			if (configurationID.startsWith(LOG_PATH))
			{
				Log log = new LogImpl(configurationID, getDataManager(),configuration);
				m_logMap.put(configurationID,log);

			}
			else if (configurationID.startsWith(LOG_APPENDER_PATH))
			{
				// An id such as "logmanager.appenders.file" gives lastIndexOf 20 and the name
				// "file". The prefix itself contains dots, so startPoint is never -1 here.
				int length = configurationID.length();
				int startPoint = configurationID.lastIndexOf(".");
				final String configurationName =
					configurationID.substring((startPoint + 1), length);

				appenderConfigurationMap.put(configurationName, configuration);

			}

		}

		// This runs in a second pass, once every appender has been collected, so a logger listed
		// before its appenders can still find them.
		for (final Iterator logs = m_logMap.values().iterator();logs.hasNext();)
		{
			// The cast holds because m_logMap only ever receives LogImpl instances from the first
			// loop.
			final LogImpl log = (LogImpl)logs.next();
			final String[] appenderNames = log.getAppenderNames();
			final int count = appenderNames.length;
			for (int i = 0; i < count; i++)
			{
				final String appenderName = appenderNames[i];
				// Names are lowercased before lookup. A name with no matching appender entry
				// passes null to addAppenderConfiguration.
				final Object appenderConfiguration =
					appenderConfigurationMap.get(
						appenderName.toLowerCase());

				log.addAppenderConfiguration(
					(Configuration) appenderConfiguration);

			}

		}

	}

	/**
	 * @see Server#cachedQuery(String)
	 */
	public final CachedDocument cachedQuery(String statement) throws BusinessObjectException
	{
		// The cast to QueryContext picks the two-argument overload with no context.
		return cachedQuery( statement, (QueryContext)null );
	}

	/**
	 * @see Server#cachedQuery(String,QueryContext)
	 */
	public final CachedDocument cachedQuery( String statement, QueryContext context )
	throws BusinessObjectException
	{
		// The third argument to executeCachedQuery is always null from this class.
		return getDataManager().executeCachedQuery( statement, context,null);
	}
	
	/**
	 * @see Server#query(String)
	 */
	public final Document query(String statement) throws BusinessObjectException
	{
		// The cast to OutputSequence picks the overload that takes a sequence, leaving the
		// ContentHandler overload unused.
		return query( statement, (OutputSequence)null );
	}

	/**
	 * @see Server#query(String,OutputSequence)
	 */
	public final Document query(String statement, OutputSequence seq )
	throws BusinessObjectException
	{
		// The proxy is built before the query runs. If executeQuery throws, the proxy is simply
		// dropped.
		DocumentProxy docProxy = new DocumentProxy( statement,
													null,//resource url
													false,//is a collection
													"unspecified");//doc type

		// The cast needs executeQuery to return a DocumentImpl, which the proxy then wraps with
		// this server's data manager.
		DocumentImpl docImpl = (DocumentImpl) getDataManager().executeQuery(statement, seq  );
		docProxy.setImpl( docImpl );
		docProxy.setDataManager( getDataManager() );
		return docProxy;
	}

	/**
	 * @see Server#query(String,ContentHandler)
	 */
	public Document query(String statement, ContentHandler handler)
		throws BusinessObjectException
	{
		DocumentProxy docProxy = new DocumentProxy( statement,
													null,//resource url
													false,//is a collection
													"unspecified");//doc type

		// Results go to the SAX ContentHandler, but a Document proxy wrapping the returned impl is
		// still built and returned.
		DocumentImpl docImpl = (DocumentImpl) getDataManager().executeQuery(statement, handler);
		docProxy.setImpl( docImpl );
		docProxy.setDataManager( getDataManager() );
		return docProxy;
	}

	/**
	 * @see Server#query(String, OutputSequence, QueryContext)
	 */
	public Document query(String statement, OutputSequence seq, QueryContext context)
		throws BusinessObjectException
	{
		DocumentProxy docProxy = new DocumentProxy( statement,
													null,//resource url
													false,//is a collection
													"unspecified");//doc type

		// Same wrapping as the other query overloads, with the QueryContext passed through to the
		// data manager.
		DocumentImpl docImpl = (DocumentImpl) getDataManager().executeQuery(statement, seq, context);
		docProxy.setImpl( docImpl );
		docProxy.setDataManager( getDataManager() );
		return docProxy;
	}

	/**
	 * @see Server#setCurrentSession(Session)
	 */
	public final void setCurrentSession(Session session)
		throws BusinessObjectException
	{
		// The data manager is switched by id before m_session changes, so a failure here leaves
		// the cached session as it was. A null session throws NullPointerException.
		getDataManager().setCurrentSession(session.getId());

		m_session = session;
	}


	/**
	 * @see Server#addWordList(WordList)
	 */
	public final void addWordList(WordList wordList)
	throws BusinessObjectException
	{
		((AbstractBusinessObject) wordList).setDataManager( getDataManager() );
		// The data manager is attached before saving. The argument must extend
		// AbstractBusinessObject or the cast above throws ClassCastException.
		getDataManager().saveWordList(wordList);
	}

	/**
	 * @see Server#getWordListIds()
	 */
	public final String[] getWordListIds() throws BusinessObjectException
	{
		return getDataManager().getWordListIds();
	}

	/**
	 * @see Server#getJavaFunctionList()
	 */
	public TypedArrayList getJavaFunctionList() throws BusinessObjectException
	{
		return getDataManager().getJavaFunctionInfo();
	}

	/**
	 * @see Server#getStoredProcs(OutputSequence)
	 */
	public void getStoredProcs(OutputSequence out) throws BusinessObjectException
	{
		getDataManager().getStoredProcedureList(out);
	}

	/**
	 * @see Server#saveStoredProcs(String, String)
	 */
	public void saveStoredProcs(String procName, String procText)
		throws BusinessObjectException
	{
		getDataManager().saveStoredProcedure(procName, procText);
	}

	/**
	 * @see Server#deleteStoredProcs(String)
	 */
	public void deleteStoredProcs(String procId) throws BusinessObjectException
	{
		getDataManager().deleteStoredProcedure(procId);
	}

	/**
	 * @see Server#getWordList(String)
	 */
	public final WordList getWordList(String wordListId)
	throws BusinessObjectException
	{
		return (WordList)getDataManager().loadWordList( wordListId );
	}

	/**
	 * @see Server#getAllDataSources()
	 */
	public final TypedArrayList getAllDataSources()
	throws BusinessObjectException
	{
		// Returns the list without recording a list warning.
		return getDataManager().loadList( 5 );
	}

	/**
	 * @see Server#getDataSource(String)
	 */
	public final DataSource getDataSource(String dataSourceId)
	throws BusinessObjectException
	{
		// A null second argument is passed to loadDataSource. The result must be a DataSourceImpl
		// for the cast to hold.
		DataSourceImpl dsImpl = (DataSourceImpl) getDataManager().loadDataSource(dataSourceId,null);

		DataSourceProxy dsProxy;
		// The checks run in order: native first, then SQL, and anything else becomes a
		// MiscDataSourceProxy. A source reporting both flags gets the native proxy.
		if( dsImpl.isNative() )
			dsProxy = new NativeDataSourceProxy( dataSourceId, dsImpl.getParentAdapter() );
		else if( dsImpl.isSQL() )
			dsProxy = new SQLDataSourceProxy( dataSourceId, dsImpl.getParentAdapter() );
		else
			dsProxy = new MiscDataSourceProxy( dataSourceId, dsImpl.getParentAdapter() );
		
		// Each proxy is given its parent adapter at construction, then the loaded impl and this
		// server's data manager.
		dsProxy.setImpl( dsImpl );
		dsProxy.setDataManager( getDataManager() );
		return dsProxy;
	}

	/**
	 * Must be handled by the proxy; this implementation always throws.
	 * @see Server#setLogPrintWriter(PrintWriter)
	 */
	public void setLogPrintWriter(PrintWriter print)
	{
		// Always throws, so callers must reach log output through the proxy layer.
		throw new UnsupportedOperationException("This must be handled by the proxy");
	}

	/**
	 * @see Server#getTransaction(String)
	 */
	public Transaction getTransaction(String txId) throws BusinessObjectException
	{
		return (Transaction)getDataManager().loadTransaction(txId);
	}

	/**
	 * @see Server#getCurrentSession()
	 */
	public Session getCurrentSession( )
	{
		// Returns the session cached by connect or setCurrentSession, with no call to the data
		// manager.
		return m_session;
	}

	/**
	 * @see Server#setTransactionUsageOnConnection( boolean )
	 */
	public void setTransactionUsageOnConnection( boolean bStart )
	throws BusinessObjectException
	{
		getDataManager().setDefaultTransactionUsage( bStart );
	}

	/**
	 * @see Server#getProductVersion()
	 */
	public String getProductVersion()
		throws BusinessObjectException
	{
		// Only a non-null answer is kept. If the data manager returns null, it is asked again on
		// the next call.
		if( m_productVersion == null )
			m_productVersion = getDataManager().getServerProductVersion();
		return m_productVersion;
	}

	/**
	 * @see Server#getReplicationInfo()
	 */
	public DataReport getReplicationInfo()
		throws BusinessObjectException
	{
		return getDataManager().getReplicationInfo();
	}

	/**
	 * @see Server#saveReplicationInfo(Hashtable)
	 */
	public boolean saveReplicationInfo(Hashtable values)
	throws BusinessObjectException
	{
		// This server's own id is passed along with the values to identify the target.
		return getDataManager().saveReplicationInfo(getId(),values);
	}

	/**
	 * @see Server#provideDataManager( AbstractBusinessObject )
	 */
	public void provideDataManager(AbstractBusinessObject busObject)
	{
		// Gives another business object this server's data manager, so objects built outside the
		// load methods share it too.
		busObject.setDataManager(super.getDataManager());
	}

	/**
	 * @see Server#getReplicationRelations()
	 */
	public TypedArrayList getReplicationRelations() throws BusinessObjectException
	{
		return getDataManager().getReplicationRelations();
	}

	public void setQueryOptions( Map options )
	{
		// These query option methods hand the map straight to the data manager and keep no copy
		// here.
		getDataManager().setQueryOptions( options );
	}
	
	public void updateQueryOptions( Map options )
	{
		getDataManager().updateQueryOptions( options );
	}
	
	public Map getQueryOptions()
	{
		return getDataManager().getQueryOptions();
	}

	public String getXQVersionSpec() throws BusinessObjectException
	{
		// The server's XQuery version is read through the data manager each time; the setter below
		// changes data manager state only.
		return getDataManager().getServerXQueryVersion();
	}
	
	public String[] getXQVersionSpecs()
	{
		return getDataManager().getXQVersionSpecs();
	}

	public void setXQVersionSpec( String s )
	{
		getDataManager().setXQVersionSpec( s );
	}

	/**
	 * @see com.drabenix.tlapi.boa.Server#getFullTextLanguages()
	 */
	public List getFullTextLanguages()
	{
		return getDataManager().getFTLanguages();
	}

    /**
     * @see com.drabenix.tlapi.boa.Server#getJMSDSVendors()
     */
    public Map getJMSDSVendors() throws BusinessObjectException
    {
    	return getDataManager().getJMSDSVendors();
    }

	// cached Log class for the typed log list
	private static Class logClass;
	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError with the original exception as
	 * its cause, so the static initializer pattern in getAllLogs needs no checked handling.
	 */
	static Class classForName( final String className )
	{
	  Class classTmp = null;
	  try
	  {
			// Uses Class.forName with the caller's class loader, which also initializes the class
			// if it has not been already.
			classTmp = Class.forName( className );
	  }
	  catch( final ClassNotFoundException cnfe )
	  {
			NoClassDefFoundError ncdf =
		new NoClassDefFoundError();
			// initCause keeps the ClassNotFoundException visible in the stack trace of the thrown
			// error.
			ncdf.initCause( cnfe );
			throw ncdf;
	  }
		return classTmp;
	}

}
