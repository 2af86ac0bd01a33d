/*
 * Declares the server's scheduled-backup settings as a business object: a path alias, one backup
 * type per weekday, a start time and an active flag, plus a history document and an immediate run
 * of a given type.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * BackupInstruction is the server's backup schedule.
 *
 * @see BusinessObject
 */
public interface BackupInstruction extends BusinessObject {
    /**
     * Takes the alias's id as a string, while getPathAlias returns the PathAlias object.
     */
    public void setPathAlias(String pathAliasId) throws BusinessObjectException;
    public PathAlias getPathAlias() throws BusinessObjectException;
    /**
     * One backup type per day, Monday first.
     */
    public int[] getBackupTypes() throws BusinessObjectException;
    public void setBackupTypes(int[] backupTypes) throws BusinessObjectException;
    public void setBackupTypeForDay(int backupType, int dayOfWeek) throws BusinessObjectException;
    public int getBackupTypeForDay(int dayOfWeek) throws BusinessObjectException;
    /**
     * Minutes past midnight.
     */
    public int getTimeOfDay() throws BusinessObjectException;
    public String getTimeOfDayAsString() throws BusinessObjectException;
    /**
     * Same unit as getTimeOfDay, minutes past midnight, so 1:30 a.m. is 60 + 30 = 90.
     */
    public void setTimeOfDay(int minutesPastMidnight) throws BusinessObjectException;
    public Document getHistory() throws BusinessObjectException;
    public boolean isActive() throws BusinessObjectException;
    public void setActive(boolean isActive) throws BusinessObjectException;
    public void runNow(int backupType) throws BusinessObjectException;
    public void setNewId(String newId);
}
