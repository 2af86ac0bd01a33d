package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

public class DataSourceProxy extends AbstractProxy implements DataSource {

	Adapter m_parentAdapter;
	
	/**
	 * Construct a new DataSourceProxy for the given data source id and parent adapter.
	 * @param id
	 * @param parent
	 */
	
	DataSourceProxy(String id, Adapter parent) {
		// parent may be null. In that case getParentAdapter has to go through the loaded
		// implementation.
		super(id);
		m_parentAdapter = parent;
	
	}
	
   /**
   * Instantiates a native or SQL proxy for a DataSource, together with its implementation,
   * in the given parent adapter.
   * This is static because it is called from several factories.
   * @param id
   * @param parent
   * @param log
   * @param pa
   * @param isNative
   * @return the new data source
   * @throws BusinessObjectException
   */
   static protected DataSource createDataSource(String id, Adapter parent, Log log, PathAlias pa, boolean isNative) 
      throws BusinessObjectException
   {
		DataSourceProxy ds;
      
		if(isNative)
		{			 
			// The proxy gets its implementation before the descriptor is set, so it never needs to
			// load one from the data manager.
			ds = new NativeDataSourceProxy(id,parent);
			// The implementation is built with no data manager. Only the proxy gets one, from the
			// parent, below.
			NativeDataSourceImpl ni= new NativeDataSourceImpl( id, parent, null, log, pa  ); 			
			ds.setImpl(ni);
			ni.setDataObject(DataObjectFactory.createNativeDatasourceDescriptor());
		}
		else
		{
			ds = new SQLDataSourceProxy(id,parent);
			//No logger available for SQLDataSource implementations
			SQLDataSourceImpl si= new SQLDataSourceImpl( id, parent, null); 
			ds.setImpl(si);
			si.setDataObject(DataObjectFactory.createSQLDatasourceDescriptor());
		}
		  
		ds.m_parentAdapter = parent;
	   // parent must be an AbstractBusinessObject, or this cast throws. The new data source then
	   // shares its parent's data manager.
	   ds.setDataManager(((AbstractBusinessObject)parent).getDataManager());
      
		return ds;
   }
   
/* (non-Javadoc)
    * @see com.drabenix.tlapi.boa.DataSource#delete()
    */
   public final void delete() throws BusinessObjectException
   {
		getDataManager().deleteDataSource(this);
   }

   /* (non-Javadoc)
    * @see com.drabenix.tlapi.boa.DataSource#getLog()
    */
   public final Log getLog() throws BusinessObjectException
   {
		loadImpl();
      return ((DataSourceImpl)getImpl()).getLog();
   }

   /* (non-Javadoc)
    * @see com.drabenix.tlapi.boa.DataSource#getCollection(java.lang.String)
    */
   public final Collection getCollection(String id) throws BusinessObjectException
   {
		loadImpl();
      return ((DataSourceImpl)getImpl()).getCollection(id);
   }

   /* (non-Javadoc)
    * @see com.drabenix.tlapi.boa.DataSource#getParentAdapter()
    */
   public final Adapter getParentAdapter() throws BusinessObjectException
   {
		// A parent known at construction avoids loading the implementation.
		if(m_parentAdapter != null){
			return m_parentAdapter;
		}
		else{
			loadImpl();
			return ((DataSourceImpl)getImpl()).getParentAdapter();
		}
   }

   /* (non-Javadoc)
    * @see com.drabenix.tlapi.boa.DataSource#getAllCollections()
    */
   public final TypedArrayList getAllCollections() throws BusinessObjectException
   {
		// Goes straight to the data manager without loading the implementation, and records the
		// list warning each call.
		TypedArrayList result = (TypedArrayList)getDataManager().loadList(16,this);
		setWarning(getDataManager().getListWarning(result));
      return result;
   }
    
   public final void setNewId(String id){
	   return;
   }
   public final String getNewId(){
	   return "";
   }

   /* (non-Javadoc)
    * @see com.drabenix.tlapi.boa.impl.AbstractProxy#loadImpl()
    */
   protected final void loadImpl() throws BusinessObjectException
   {
		// Loads once. An implementation that is already set, including one from createDataSource,
		// is kept.
		if(getImpl() == null) {
			m_impl = (DataSourceImpl) getDataManager().loadDataSource(this.getId(), getParentAdapter());
		}
   }

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#isNative()
	 */
	public final boolean isNative() throws BusinessObjectException
	{
		return this.getParentAdapter().getId().equalsIgnoreCase("native");
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#isSQL()
	 */
	public boolean isSQL() throws BusinessObjectException
	{
		return this.getParentAdapter().getId().equalsIgnoreCase("jdbc");
	}
	
	public void update() throws BusinessObjectException
	{
		// The save call depends on the parent adapter id. A proxy whose id says native or jdbc
		// must also be that subtype, or the cast throws.
		if(this.isNative()){
			getDataManager().saveNativeDataSource(getParentAdapter(), (NativeDataSource)this, true); 
		}
		else if(this.isSQL()){
			getDataManager().saveSQLDataSource(getParentAdapter(), (SQLDataSource)this, true);
		}
		else{
	 		throw new BusinessObjectException("Can only update sql or native datasources.");		
		}
	}

}
