/*
 * Exposes a stored backup descriptor as an editable weekly backup schedule, with a backup type per
 * day, a start time, an active flag, a description and a path alias. setDataObject must run first:
 * it keeps the descriptor and copies the seven daily types into an array, which the day-type
 * methods then read and change. The time, flag, description, alias and name accessors work
 * directly on the descriptor. History and immediate backups go to the data manager instead, and
 * saving goes through the proxy, so update and delete here only throw.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import org.exolab.castor.types.Time;

/**
 * Business object an administrator uses to specify backups. 
 */
public final class BackupInstructionImpl
	extends AbstractImpl
	implements BackupInstruction
{

	/**
	 * Null until setDataObject runs, so every accessor that reads the descriptor needs that call
	 * first.
	 */
	private BackupDescriptor  m_descriptor   = null;
	/** Backup type for each day of the week, Monday first */
	private int [] m_backupTypes = new int[7];
	
	/**
	 * 
	 * @param backupInstructionId
	 * @param dataManager
	 */
	public BackupInstructionImpl(
		String backupInstructionId, 
		DataManager dataManager)
	{
		super(backupInstructionId, dataManager);
	}

	/**
	 * 
	 * @param source
	 */
	public final void setDataObject(Object source)
	{
		assert source instanceof BackupDescriptor;
		
		// A fresh array is needed because setBackupTypes keeps the caller's own array; writing the
		// schedule into it would change that caller's data.
		m_backupTypes = new int[7];
		m_descriptor = (BackupDescriptor) source;

		m_backupTypes[0] = m_descriptor.getSchedule().getMonday().getType();
		m_backupTypes[1] = m_descriptor.getSchedule().getTuesday().getType();
		m_backupTypes[2] = m_descriptor.getSchedule().getWednesday().getType();
		m_backupTypes[3] = m_descriptor.getSchedule().getThursday().getType();
		m_backupTypes[4] = m_descriptor.getSchedule().getFriday().getType();
		m_backupTypes[5] = m_descriptor.getSchedule().getSaturday().getType();
		m_backupTypes[6] = m_descriptor.getSchedule().getSunday().getType();
	}
	
	public final void update()
		throws BusinessObjectException
	{
		// Persisting goes through the proxy's update, which has the data manager save the proxy
		// and then renames it.
		throw new UnsupportedOperationException("This operation must be called on the proxy");
	}
	
	public final void delete()
	{
		throw new UnsupportedOperationException("Backup instruction cannot be deleted");
	}
	
	/**
	 * 
	 * @param pathAliasId
	 */
	public final void setPathAlias(
		String pathAliasId)
	{
		m_descriptor.setPathAlias(pathAliasId);
	}
	
	public final PathAlias getPathAlias()
	{
		// A new proxy is built on each call and given this object's data manager so it can reach
		// the data source.
		PathAliasProxy pathAlias = new PathAliasProxy(m_descriptor.getPathAlias());
		pathAlias.setDataManager(getDataManager());
		return(pathAlias);
	}

	public final int[] getBackupTypes()
	{
		// The array itself is returned, so callers share it with this object.
		return(m_backupTypes);
	}
	
	/**
	 * 
	 * @param backupTypes
	 */
	public final void setBackupTypes(
		int[] backupTypes)
		throws BusinessObjectException
	{
		// The length is checked before any value, so a six-element array fails here even if all
		// its values are valid.
		if (backupTypes.length == 7)
		{
		    
		    for (int i = 0; i < 7; i++)
		    {
		        // Only 0, 1 and 2 pass, which the proxy's BACKUP_TYPES names FULL, INCREMENTAL and
		        // EXCLUDE.
		        if (backupTypes[i] != 2 && backupTypes[i] != 0 && backupTypes[i] != 1)
				{
		            throw new BusinessObjectException("Unknown backup type: " + backupTypes[i]);
				}
		    }
			
			// The caller's array is kept by reference, not copied.
			m_backupTypes = backupTypes;
		}
		else
		{
			throw new BusinessObjectException("Array must contain seven elements, one for each day of the week");
		}
	}
	
	/**
	 * 
	 * @param backupType
	 * @param dayOfWeek
	 */
	public final void setBackupTypeForDay(
		int backupType, 
		int dayOfWeek)
		throws BusinessObjectException
	{
		// Index 0 is Monday and 6 is Sunday, matching setDataObject; 7 or -1 is rejected.
		if (dayOfWeek < 0 || dayOfWeek > 6)
		{
			throw new BusinessObjectException(dayOfWeek + " is not a valid argument, try using the provided constants");
		}

		m_backupTypes[dayOfWeek] = backupType;
	}
	
	/**
	 * 
	 * @param dayOfWeek
	 * @return
	 */
	public final int getBackupTypeForDay(
		int dayOfWeek)
		throws BusinessObjectException
	{
		if (dayOfWeek < 0 || dayOfWeek > 6)
		{
			throw new BusinessObjectException(dayOfWeek + " is not a valid argument, try using the provided constants");
		}
	    
		return(m_backupTypes[dayOfWeek]);
	}

	/**
	 * 
	 * @return minutes past midnight
	 */
	public final int getTimeOfDay()
	{
	    int retVal = 0;
	    short hours = m_descriptor.getStartTime().getHour();
	    short minutes = m_descriptor.getStartTime().getMinute();
	    
	    // For example, a start time of 14:30 gives 14 * 60 + 30 = 870.
	    retVal = ((hours * 60) + minutes);
	    
        return(retVal);
	}

	/**
	 * 
	 * @return the start time as HH:MM
	 */
	public final String getTimeOfDayAsString()
	{
	    String hours = "" + m_descriptor.getStartTime().getHour();
	    String minutes = "" + m_descriptor.getStartTime().getMinute();
	    
	    // Each part is zero-padded to two digits, so hour 9 and minute 5 give "09:05".
	    while (hours.length() < 2)
	        hours = "0" + hours;
        while (minutes.length() < 2)
            minutes = "0" + minutes;
            
	    return(hours + ':' + minutes);
	}

	/**
	 * 
	 * @return
	 * @throws BusinessObjectException
	 */
	public final Document getHistory()
		throws BusinessObjectException
	{
		// History comes from the data manager, so it does not need the descriptor.
		return(getDataManager().getBackupHistory());
	}
	
	public final boolean isActive()
	{
		return(m_descriptor.getActive());
	}

    public final String getDescription()
    {
        return(m_descriptor.getDescription());
    }
    
	/**
	 * 
	 * @param minutesPastMidnight
	 */
	public final void setTimeOfDay(
		int minutesPastMidnight)
	{
	    // The start time is stored in milliseconds past midnight
		long millisecs = minutesPastMidnight * 60 * 1000;
		
		// For example, 870 minutes becomes 870 * 60 * 1000 = 52,200,000 ms, which is 14:30.
		m_descriptor.setStartTime(new Time(millisecs));
	}
	
	/**
	 * 
	 * @param isActive
	 */
	public final void setActive(
		boolean isActive)
	{
		m_descriptor.setActive(isActive);
	}
	
	public final void runNow(
		int		backupType)
		throws BusinessObjectException
	{
		getDataManager().executeBackup(backupType);
	}
	
    public final void setDescription(
        String newDescription)
    {
        m_descriptor.setDescription(newDescription);
    }
    
	/**
	 * 
	 * @param newId
	 */
	public final void setNewId(
		String newId)
	{
		// The name is written into the descriptor and also kept in m_newId, which getNewId reads.
		m_descriptor.setName(newId);
		m_newId = newId;		
	}
	
	final String getNewId()
	{
		// Falls back to the current Id when no new Id was set or it is empty.
		return((m_newId == null || m_newId.length() <= 0) ? this.getId() : m_newId);
	}

}
