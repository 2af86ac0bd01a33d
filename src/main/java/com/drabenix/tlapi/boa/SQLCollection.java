/*
 * Maps a collection onto an SQL table named by its table and schema names, with the primary keys
 * given and returned as a string array.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * A Collection whose documents are rows of an SQL table.
 *
 * @see Collection
 */
public interface SQLCollection extends Collection {
    public void setPrimaryKeys(String[] keys) throws BusinessObjectException;
    public String[] getPrimaryKeys() throws BusinessObjectException;
    public void setTableName(String name) throws BusinessObjectException;
    public String getTableName() throws BusinessObjectException;
    public String getTableSchemaName() throws BusinessObjectException;
    public void setTableSchemaName(String name) throws BusinessObjectException;
}
