/*
 * Declares the adapter business object. It holds the data sources the adapter owns, which can be
 * looked up by id, listed together or added one at a time. It also holds three class names: the
 * main class, the properties class and the data object class, each with a getter and a setter.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Adapter provides access to data sources and other specifications 
 * of an adapter.
 * 
 * @see BusinessObject
 * @see DataSource
 */
public interface Adapter extends BusinessObject {
    /**
     * Unlike the other methods here, this lookup by id declares no BusinessObjectException.
     */
    public DataSource getDataSource(String dataSourceId);
    public TypedArrayList getAllDataSources() throws BusinessObjectException;
    public String getMainClassName() throws BusinessObjectException;
    public String getPropertiesClassName() throws BusinessObjectException;
    public String getDataObjectClassName() throws BusinessObjectException;
    public void addDataSource(DataSource dataSource) throws BusinessObjectException;
    public void setMainClassName(String mainClassName) throws BusinessObjectException;
    public void setPropertiesClassName(String propertiesClassName) throws BusinessObjectException;
    public void setDataObjectClassName(String dataObjectClassName) throws BusinessObjectException;
    /**
     * Returns a plain boolean telling whether the adapter supports collections.
     */
    public boolean isCollectionSupported() throws BusinessObjectException;
}
