package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazy front for BackupInstructionImpl. Each delegating method loads the implementation from the
 * data manager on first use.
 */
public final class BackupInstructionProxy
	extends AbstractProxy
	implements BackupInstruction
{

	/** Names of the backup types, keyed by type value */
	public static final Map BACKUP_TYPES = new HashMap();

	/**
	 * These keys are the only values setBackupTypes accepts.
	 */
	static
	{
		BACKUP_TYPES.put(new Integer(0), "FULL");
		BACKUP_TYPES.put(new Integer(1), "INCREMENTAL");
		BACKUP_TYPES.put(new Integer(2), "EXCLUDE");
	}


	/**	    
	 * 
	 * @param backupInstructionId
	 * @param underlyingObject
	 */
	public BackupInstructionProxy(
		String backupInstructionId,
		BackupInstructionImpl underlyingObject)
	{
		super(backupInstructionId);
		// If null is passed here, loadImpl fetches the implementation on first use.
		setImpl(underlyingObject);
	}

	/**
	 * Load the implementation object from the data source.
	 */
    protected final void loadImpl()
    	throws BusinessObjectException
    {
        // If the implementation isn't loaded yet, load it from the data source
        if (m_impl == null)
        {
			// The proxy's id is not passed to the data manager here.
			m_impl = (BackupInstructionImpl) getDataManager().loadBackupInstruction();
        }
    }
    
    /**
     * Save comes first, so if it throws, rename is skipped and the id stays as it was.
     */
    public final void update()
    	throws BusinessObjectException
    {
    	// Save the object to the data source
        getDataManager().saveBackupInstruction(this);
        // Rename the Id now that the object is saved in the DSMS
        rename();
    }

	public final void delete()
		throws BusinessObjectException
	{
		// Deletion is refused here as well as in the implementation.
		throw new UnsupportedOperationException("Backup instruction cannot be deleted");
	}

	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @param pathAliasId
	 */
	public final void setPathAlias(
		String pathAliasId)
		throws BusinessObjectException
	{
		loadImpl();
		
		((BackupInstruction) getImpl()).setPathAlias(pathAliasId);
	}
	
	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @return
	 */
	public final PathAlias getPathAlias()
		throws BusinessObjectException
	{
		loadImpl();
		
		return(((BackupInstruction) getImpl()).getPathAlias());
	}

	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @return
	 */
	public final int[] getBackupTypes()
		throws BusinessObjectException
	{
		loadImpl();
		
		return(((BackupInstruction) getImpl()).getBackupTypes());
	}
	
	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @param backupTypes
	 */
	public final void setBackupTypes(
		int[] backupTypes)
		throws BusinessObjectException
	{
		loadImpl();
		
		((BackupInstruction) getImpl()).setBackupTypes(backupTypes);
	}
	
	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @param backupType
	 * @param dayOfWeek
	 */
	public final void setBackupTypeForDay(
		int backupType, 
		int dayOfWeek)
		throws BusinessObjectException
	{
		// dayOfWeek must be 0 (Monday) to 6 (Sunday). Other values throw BusinessObjectException.
		loadImpl();
		
		((BackupInstruction) getImpl()).setBackupTypeForDay(backupType, dayOfWeek);
	}
	
	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @param dayOfWeek
	 * @return
	 */
	public final int getBackupTypeForDay(
		int dayOfWeek)
		throws BusinessObjectException
	{
		loadImpl();
		
		return(((BackupInstruction) getImpl()).getBackupTypeForDay(dayOfWeek));
	}

	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @return
	 */
	public final int getTimeOfDay()
		throws BusinessObjectException
	{
		loadImpl();
		
		return(((BackupInstruction) getImpl()).getTimeOfDay());
	}

	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @return
	 */
	public final String getTimeOfDayAsString()
		throws BusinessObjectException
	{
		loadImpl();
		
		return(((BackupInstruction) getImpl()).getTimeOfDayAsString());
	}

	/**
	 * 
	 * @return
	 */
	public final Document getHistory()
		throws BusinessObjectException
	{
		// History and runNow go straight to the data manager and never load the implementation.
		return(getDataManager().getBackupHistory());
	}
	
	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @return
	 * @throws BusinessObjectException
	 */
	public final boolean isActive()
		throws BusinessObjectException
	{
		loadImpl();
		
		return(((BackupInstruction) getImpl()).isActive());
	}

	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @param minutesPastMidnight
	 * @throws BusinessObjectException
	 */
	public final void setTimeOfDay(
		int minutesPastMidnight)
		throws BusinessObjectException
	{
		loadImpl();
		
		((BackupInstruction) getImpl()).setTimeOfDay(minutesPastMidnight);
	}
	
	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @param isActive
	 * @throws BusinessObjectException
	 */
	public final void setActive(
		boolean isActive)
		throws BusinessObjectException
	{
		loadImpl();
		
		((BackupInstruction) getImpl()).setActive(isActive);
	}
	
	/**
	 * Have the data manager execute a backup of the given type.
	 */
	public final void runNow(
		int		backupType)
		throws BusinessObjectException
	{
		getDataManager().executeBackup(backupType);
	}
	
	/**
	 * Delegate to the underlying implementation object.
	 * 
	 * @param newDescription
	 * @throws BusinessObjectException
	 */
	public final void setDescription(
		String newDescription)
		throws BusinessObjectException
	{
		loadImpl();
		
		getImpl().setDescription(newDescription);
	}
	
	/**
	 * Store the specified Id for a later rename
	 * 
	 * @param newId
	 */
	public final void setNewId(
		String newId)
	{
		// Pass the new Id on right away if the implementation is loaded
	    m_newId = newId;
	    
	    // The id is always kept on the proxy but is forwarded only when an implementation is
	    // already present. An implementation loaded later through loadImpl does not receive it
	    // from here.
	    if (getImpl() != null)
			((BackupInstruction) getImpl()).setNewId(newId);
	}
	
	final String getNewId()
	{
		// Falls back to the current id when no rename is pending or the new id is empty.
		return((m_newId == null || m_newId.length() <= 0) ? this.getId() : m_newId);
	}
	
}
