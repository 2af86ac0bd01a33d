package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

/**
 * Database holds collections.
 *
 * @see BusinessObject
 * @see Securable
 */
public interface Database extends BusinessObject, Securable {
    /**
     * Separates the database id from the user or group name in the name of a stored diagram.
     */
    public final String DBDIAGRAM_SEPARATOR = "_";

    public Collection getCollection(String id) throws BusinessObjectException;
    public TypedArrayList getAllCollections() throws BusinessObjectException;
    public void addCollection(Collection collection) throws BusinessObjectException;
    public void setNewId(String newId);
    public String getNewId();
    public void getDiagramState(String usergroup, OutputSequence out) throws BusinessObjectException;
    public void setDiagramState(String usergroup, String xml) throws BusinessObjectException;
}
