package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 *  The List of Path Alias.  This class is used internally and to provide a proxy 
 *  for communication with the server.
 * 
 *  It can be used in conjunction with a DataManager, to perform transactions with the server. 
 * 
 * 
 */
public final class PathAliasProxy extends AbstractProxy implements PathAlias
{
    /**
     * Constructor
     */
    public PathAliasProxy (String id)
    {
        // Holds only the id; the impl is loaded from the data manager on first use.
        super(id);
    }

    // This should get the Impl so other methods have access to it.
    protected final void loadImpl() throws BusinessObjectException 
    {
        // Loads only once; later calls reuse the cached impl.
        if (getImpl() == null)
        {
            // The loaded impl is given this proxy's data manager so its update and delete can
            // reach the server.
            m_impl = (PathAliasImpl)getDataManager().loadPathAlias(getId());
            getImpl().setDataManager(getDataManager());
        }
    }

    public static PathAlias createPathAlias(String pathalias) throws BusinessObjectException
    {
        // The impl is built locally with no data manager and a fresh descriptor, so loadImpl never
        // fetches for a proxy created here.
        PathAliasProxy collection =  new PathAliasProxy(pathalias);
        PathAliasImpl collImpl = new PathAliasImpl(pathalias, null);
        collection.setImpl(collImpl);
        collImpl.setDataObject(DataObjectFactory.createPathaliasDescriptor());
        return collection;
    }

    
    /**
     * This updates any changes made to this Path Alias.
     * 
     * @throws BusinessObjectException indicates an error related to the business object
     */
    public final void update() throws BusinessObjectException
    {
        // Every operation first makes sure an impl is loaded.
        loadImpl();
        ((PathAlias)getImpl()).update();
    }

    /**
     * This deletes this Path Alias.
     * 
     * @throws BusinessObjectException indicates an error related to the business object
     */
    public final void delete() throws BusinessObjectException
    {
        loadImpl();
        ((PathAlias)getImpl()).delete();
    }

    /**
     * This returns the path associated with this Path Alias 
     * 
     * @return the string of the path
     */
	public final String getPath() throws BusinessObjectException {
        loadImpl();
		return ((PathAlias)getImpl()).getPath();
	}
    /**
     * This sets the path associated with this Pathalias
     * 
     */
	public final void setPath(String path) throws BusinessObjectException
	{
        loadImpl();
		((PathAlias)getImpl()).setPath(path);
	}
	
    /**
     * This sets the description associated with this Pathalias
     * 
     */
	public final void setDescription(String description) throws BusinessObjectException
    {
        loadImpl();
        getImpl().setDescription(description);
    }
}
