package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.RuntimeOccurredException;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Concrete class representing a Path Alias and it's behaviors
 * Proxy
 * 
 *  This class will be the actual implementation of all Path Alias behaviors.
 *  the Proxy class will primarily be the one that will be used in the communication
 *  layer.  This class will only be directly accessed by the Proxy and/or
 *  the DataManager
 * 
 * @see com.drabenix.tlapi.boa.PathAlias
 */

public final class PathAliasImpl extends AbstractImpl implements PathAlias
{
    // *************************************************************************
    // Private Data members
    // *************************************************************************
    private String m_path;
	private PathaliasDescriptor m_descriptor;

	// -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Constructor.
     * 
     * This is the only constructor this object provides.
     * 
     * @param dbName the identifier of the path alias
     * @param dm the data manager to load and save this business object
     */
    public PathAliasImpl(String dbName, DataManager dm)
    {
        // The descriptor stays null until setDataObject is called; setPath and setDescription need
        // it.
        super(dbName, dm);
    }

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    /**
     * 
     * @param obj A data object
     */
    public final void setDataObject(Object obj)
    {
        // If the factory throws, the exception is rethrown unchecked with the original cause.
        if (obj == null)
        {
        	try {
				m_descriptor = DataObjectFactory.createPathaliasDescriptor();
			} catch (BusinessObjectException be) {
				throw new RuntimeException(be);
			}
        }
        else
        	m_descriptor = (PathaliasDescriptor) obj;
        // The path and description are cached from the descriptor; the setters below update both
        // copies together.
        m_path = m_descriptor.getPath();
        m_description = m_descriptor.getDescription();
    }
    
    /** 
     * Updates a Path Alias 
     * 
     * @throws BusinessObjectException if the operation fails.
     */
    public final void update() throws BusinessObjectException
    {
    	// Runtime failures from the data manager are wrapped so callers only see the declared
    	// BusinessObjectException.
    	try
    	{
    		getDataManager().savePathAlias(this, true);
    	}
    	catch (RuntimeException re)
    	{
    		throw new BusinessObjectException(new RuntimeOccurredException(re));
    	}
    }

    public final void delete() throws BusinessObjectException
    {
    	try
    	{
    		getDataManager().deletePathAlias(this);
    	}
    	catch (RuntimeException re)
    	{
    		throw new BusinessObjectException(new RuntimeOccurredException(re));
    	}
    }

    /**
     * This returns the path associated with this Path Alias 
     * 
     * @return the string of the path
     */
    public final String getPath()
    {
        return this.m_path;
    }
    
    /**
     * Updates the cached field and the descriptor together, so getPath and the saved descriptor
     * agree.
     */
    public final void setPath(String path)
    {
        this.m_path = path;
        m_descriptor.setPath(path);
    }

    public final void setDescription(String description)
    {
        m_description = description;
        m_descriptor.setDescription(description);
    }
    
}
