/*
 * Declares a data source business object that belongs to a parent adapter and has a log. Its
 * collections can be looked up by id or listed together. isNative and isSQL report which access
 * kind it uses.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * DataSource is an abstract object that contains connection and other
 * information.
 */
public interface DataSource extends BusinessObject {
    public Collection getCollection(String id) throws BusinessObjectException;
    public Log getLog() throws BusinessObjectException;
    public boolean isNative() throws BusinessObjectException;
    public boolean isSQL() throws BusinessObjectException;
    public Adapter getParentAdapter() throws BusinessObjectException;
    public TypedArrayList getAllCollections() throws BusinessObjectException;
    public void setNewId(String newId);
    public String getNewId();
}
