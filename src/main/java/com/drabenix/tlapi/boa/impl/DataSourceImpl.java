/*
 * Holds a data source's state as a DatasourceDescriptor plus a parent adapter, log and path alias
 * that are fixed at construction, while setDataObject can replace the descriptor later. Native or
 * SQL type is derived from the parent adapter's id. Collections are fetched from the data manager
 * as list 16 and searched by id.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Implementation of a DataSource backed by a DatasourceDescriptor data object.
 */

public abstract class DataSourceImpl extends AbstractImpl implements DataSource 
{
	
	/**
	 * Starts as an empty descriptor so the description methods work before setDataObject swaps in
	 * loaded data.
	 */
	private DatasourceDescriptor m_dsData;
	private final Adapter m_parent;
	private final PathAlias m_pathAlias;
	private final Log m_log;
	private boolean m_hasCompression;

	
	/**
	 * Construct a DataSource in session
	 * 
	 * @param id
	 * @param parent
	 * @param manager
	 * @param log
	 * @param pa
	 */
     DataSourceImpl(String id, Adapter parent,DataManager manager, Log log, PathAlias pa)
    {
    	super(id,manager);
    	m_dsData = new DatasourceDescriptor();
    	m_log = log;
    	m_pathAlias = pa;
    	m_parent = parent;
    	
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.impl.AbstractWrapper#setDataObject(java.lang.Object)
	 */
	public void setDataObject(Object data) throws BusinessObjectException
	{
		// Throws ClassCastException for any object that is not a DatasourceDescriptor.
		m_dsData = (DatasourceDescriptor)data;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#delete()
	 */
	public void delete() throws BusinessObjectException
	{
		getDataManager().deleteDataSource(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#getLog()
	 */
	public  Log getLog(){
		return m_log;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.impl.AbstractWrapper#getDescription()
	 */
	public final String getDescription()
	{
		// A missing description is returned as an empty string, never as null.
		if(m_dsData.getDescription() != null){
			return m_dsData.getDescription();
		}else{
			return "";
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#isNative()
	 */
	public final boolean isNative() throws BusinessObjectException
	{
		// Case-insensitive, so a parent id of "NATIVE" also counts; the parent must be non-null.
		return m_parent.getId().equalsIgnoreCase("native");
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#isSQL()
	 */
	public final boolean isSQL() throws BusinessObjectException
	{
		return m_parent.getId().equalsIgnoreCase("jdbc");
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#getCollection(java.lang.String)
	 */
	public Collection getCollection(String collectionName) throws BusinessObjectException
	{
		for (Object collection : getAllCollections())
		{
			// Exact, case-sensitive id match: the first matching collection is returned, null
			// means none matched, and each call reloads the whole list.
			if (((Collection)collection).getId().equals(collectionName)) return (Collection)collection;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.impl.AbstractWrapper#setDescription(java.lang.String)
	 */
	public void setDescription(String description) 
	{
		m_dsData.setDescription(description);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#getParentAdapter()
	 */
	public Adapter getParentAdapter() throws BusinessObjectException
	{
		return m_parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.DataSource#getAllCollections()
	 */
	public TypedArrayList getAllCollections() throws BusinessObjectException
	{
		TypedArrayList result = (TypedArrayList)getDataManager().loadList(16,this);
		// The manager's warning for this list is recorded on the object before the list is
		// returned.
		setWarning(getDataManager().getListWarning(result));
		return result;
	}
        
    public void setNewId(String id)
    { 
        // Only records the value that getNewId returns.
        this.m_newId = id; 
    }
    
    public String getNewId()
    { 
        return m_newId; 
    }

 }
