package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 *  Called in the event of creating a Native Data Source or retrieving a 
 *  Native Data Source.  This class is used internally and to provide a proxy 
 *  for communication with the server.
 * 
 *  It can be used in conjunction with a DataManager,
 *  to perform transactions with the server. 
 * 
 */
public final class NativeDataSourceProxy extends DataSourceProxy
    implements NativeDataSource
{
    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Constructor
     * 
     * @param id the unique identifier of the data source.
     * @param parent the parent Adapter of the data source.
     */
    public NativeDataSourceProxy(String id, Adapter parent)
    {
        super(id, parent);
        // Stored here as well as passed to super; createNativeDataSource sets it a second time.
        m_parentAdapter = parent;
    }

    /**
     * This returns a proxy for the created Native Data Source    
     *  
     * @param dataSourceName   the string of the data source.
     * @param parent           the object of the parent
     * @param log              the object of the log
     * @param pathAlias        the object of the alias
     * 
     * @return the Data Source proxy
     */
    public static NativeDataSource createNativeDataSource(String dataSourceName,
                                                              Adapter parent,
                                                              Log log,
                                                              PathAlias pathAlias)
        throws BusinessObjectException
    {
        NativeDataSourceProxy ds = new NativeDataSourceProxy(dataSourceName, parent);
        ds.m_parentAdapter = parent;

        // The impl starts without a data manager; the proxy gets its data manager from the parent
        // below.
        NativeDataSourceImpl  dsImpl = new NativeDataSourceImpl(dataSourceName,
                                                      parent,
                                                      null,
                                                      log,
                                                      pathAlias);

        // Starts from the factory's default native descriptor and retargets only its database
        // location.
        DatasourceDescriptor obj = DataObjectFactory.createNativeDatasourceDescriptor();
        // reset database location
        String dbLoc = ((TLXDatasourceInstanceData)obj.getInstanceData()).getDatabaseLocation();
        // Keeps everything up to and including the last '/' and replaces the final segment with
        // the alias id, e.g. "a/b/old" with alias "new" gives "a/b/new".
        // NativeDataSourceImpl.setDataObject reads the alias id back from that same last segment.
        dbLoc = dbLoc.substring(0,dbLoc.lastIndexOf("/")+1);
        dbLoc += pathAlias.getId();
        ((TLXDatasourceInstanceData)obj.getInstanceData()).setDatabaseLocation(dbLoc);
        
        // Must run after the location rewrite, because setDataObject builds the impl's
        // PathAliasProxy from the database location.
        dsImpl.setDataObject(obj);
        // The impl is attached fully initialised, so later calls need no load from the server.
        ds.setImpl(dsImpl);
        
        // we need to set the dataManager so we can perform operations
        // on this data source
        ds.setDataManager(((AbstractBusinessObject)parent).getDataManager());
        
        return ds;
    }

    

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    
    /**
     *  Updates a Data Source attributes
     *
     *  @throws BusinessObjectException if the operation fails.
     */
    public final void update () throws BusinessObjectException
    {
        // Does nothing when no impl is attached; unlike getPathAlias, it does not load one.
        if (getImpl() != null)
            ((NativeDataSource)getImpl()).update();
    }
    
    public final PathAlias getPathAlias() throws BusinessObjectException        
    {
        // Loads the impl on first use. The cast below requires that impl to be a
        // NativeDataSourceImpl.
        loadImpl();
        return ((NativeDataSourceImpl)getImpl()).getPathAlias();
    }    
}
