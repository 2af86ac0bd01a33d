package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.DependentCollections;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Concrete class representing a Native Data Source implementation.
 * 
 *  This class is the impementation of the Native Data Source interface.
 *  It provides method implementations that will be used with the Proxy
 *  object to either get and/or update Native Data Sources.
 * 
 * @see com.drabenix.tlapi.boa.NativeDataSource
 */

public final class NativeDataSourceImpl extends DataSourceImpl implements NativeDataSource
{
    // *************************************************************************
    // Private Data members
    // *************************************************************************
    private DatasourceDescriptor m_dsData;
    private final Adapter        m_parent;
    private PathAlias            m_pathAlias;
    private final Log            m_log;
    private TLXDatasourceInstanceData      m_instanceData;
    private final TypedArrayList m_dependentCollections;

    
    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Constructor.
     * 
     * This is the only constructor this object provides.
     * 
     * @param parent parent Adapter that this data source belongs to.
     * 
     *  @param dataManager the data manager to load and save 
     *                                    this business object.
     */
    public  NativeDataSourceImpl(String         dataSourceName, 
                                 Adapter        parent, 
                                 DataManager    dataManager,
                                 Log            log,
                                 PathAlias      path)
    {
        // The superclass receives the same arguments, but this class keeps its own copies of log,
        // path alias and parent for the getters below.
        super(dataSourceName, parent, dataManager, log, path);
        // Starts with an empty descriptor so setDescription has a target even before setDataObject
        // is called.
        this.m_dsData  = new DatasourceDescriptor();
        this.m_log    = log;
        this.m_pathAlias= path;
        this.m_parent = parent;
        // Typed to Collection; setDataObject fills it only with NativeCollectionProxy entries.
        m_dependentCollections = new TypedArrayList(Collection.class);
    }

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    public final void setDataObject(Object obj) throws BusinessObjectException
    {
        // The superclass receives the raw argument, null included, before the null is replaced
        // locally below.
        super.setDataObject(obj);

        if (obj == null)
        {
            // A null argument is replaced by a fresh native descriptor from the factory.
            m_dsData = DataObjectFactory.createNativeDatasourceDescriptor();
        }
        else
            m_dsData = (DatasourceDescriptor)obj;

        // The path alias is replaced only when instance data exists; otherwise the one given to
        // the constructor stays.
        if (m_dsData.getInstanceData() != null)
        {
        	m_instanceData = (TLXDatasourceInstanceData)m_dsData.getInstanceData();
        	String pathAliasURI = m_instanceData.getDatabaseLocation();
            // The alias id is the last segment of the database location, e.g. "a/b/myAlias" gives
            // "myAlias"; with no '/' the whole string is used, since -1 + 1 is 0. The proxy holds
            // only the id.
            m_pathAlias = new PathAliasProxy(pathAliasURI.substring(pathAliasURI.lastIndexOf('/')+1));
            
            if(m_instanceData.hasCompression())
            {
            	// error...native data should not have this value
            }
        }
        
        // now get the dependent collections
        
        DependentCollections depCollections = m_dsData.getDependentCollections();
        // The list is cleared here, so each call replaces whatever an earlier call added.
        m_dependentCollections.clear();
        for (int i=0; i<depCollections.getCollectionCount(); i++)
        {
            // The first 7 characters of the URI are skipped as a fixed prefix. The database name
            // runs from index 7 to the last '/', and the collection name follows it. E.g. prefix +
            // "db/coll" gives "db" and "coll". If the last '/' falls before index 7, substring
            // throws StringIndexOutOfBoundsException.
            String complpath = depCollections.getCollection()[i].getUri();
            //database name
            String dbName = complpath.substring(7,complpath.lastIndexOf('/'));
            //collectionName
            String cName = complpath.substring(complpath.lastIndexOf('/')+1);
            // Each collection gets its own DatabaseProxy, and all of them share this data source's
            // DataManager.
            DatabaseProxy dp = new DatabaseProxy(dbName);
            dp.setDataManager(getDataManager());
            NativeCollectionProxy cp = new NativeCollectionProxy(cName,dp,null);
            cp.setDataManager(getDataManager());
            m_dependentCollections.add(cp);
        }
        
    }

    /**
     * Updates a Native Data Sources attributes
     * 
     * @throws BusinessObjectException if the operation fails.
     */
    public final void update () throws BusinessObjectException
    {
        getDataManager().saveNativeDataSource(m_parent, this, true);
    }

    /**
     * Deletes this Native Data Source.
     * 
     * @throws BusinessObjectException if the operation fails.
     */
    public final void delete() throws BusinessObjectException
    {
        getDataManager().deleteDataSource(this);
    }


    /**
     * This returns the Log associated with this Native Data Source 
     * 
     * @return the log object that is associated with the Native DataSource
     */
    public final Log getLog()
    {
        return this.m_log;
    }

    /**
     * This returns the Path Alias associated with this Native Data Source 
     * 
     * @return the pathalias object that is associated with the Native DataSource
     */
    public final PathAlias getPathAlias()
    {
        return this.m_pathAlias;
    }

    /**
     * Allows a description to be set
     */
    public final void setDescription(String description)
    {
        // Only the descriptor holds the description, so a later setDataObject replaces it.
        m_dsData.setDescription(description);
    }

    public final Adapter getParentAdapter() throws BusinessObjectException 
    {
        return this.m_parent;
    }

    /**
     * To get all collections
     * @return all collections associated with the adapter
     */
    public final TypedArrayList getAllCollections () throws BusinessObjectException
    {
    	// Returns the internal list itself, so changes by the caller show up in this object.
    	return m_dependentCollections;
    }

    /**
     * Dummy Method 
     */
	public final void setNewId(String id) {
	}

	/**
	 * Dummy method
	 */
	public final String getNewId() {
		return "";
	}

	public final Configuration getConfiguration() {
		return null;
	}    

}
