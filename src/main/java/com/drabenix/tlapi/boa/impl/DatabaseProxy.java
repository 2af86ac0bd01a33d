/*
 * Stands in for a database and loads the full DatabaseImpl from the DataManager only when an
 * operation needs its state: permissions, description or update. Collection access, listing,
 * deletion and diagram state go straight to the DataManager using this proxy and never load the
 * impl. A new id set on the proxy is copied to the impl when it is present and again at update
 * time. createDatabase instead builds a proxy already holding a fresh impl with an empty
 * descriptor and a null DataManager.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.Properties;

public final class DatabaseProxy extends AbstractProxy implements Database {
    
    public DatabaseProxy(String id) {
        super(id);
    }
    
    public static Database createDatabase(String id) throws BusinessObjectException {
        DatabaseProxy retVal = new DatabaseProxy(id);
        // The impl gets a null DataManager here, so its own save and load paths depend on one
        // being supplied later.
        DatabaseImpl impl = new DatabaseImpl(id, null);
        retVal.setImpl(impl);
        impl.setDataObject(DataObjectFactory.createDatabaseDescriptor());
        
        return retVal;
    }
    
    protected final void loadImpl() throws BusinessObjectException {
        // Loads only once; an impl supplied by createDatabase or an earlier call is reused.
        if ( getImpl() == null ) {
           this.m_impl = (DatabaseImpl)getDataManager().loadDatabase(getId());
        }
    }
    
    public final void update() throws BusinessObjectException {
        // The new id is pushed again here because the impl may have been loaded after setNewId
        // ran, which left it without the id.
        loadImpl();
        if (m_newId != null) {
            ((Database)getImpl()).setNewId(m_newId);
        }
        ((DatabaseImpl)getImpl()).update();
    }
    
    public final void delete() throws BusinessObjectException {
        // Deletion is keyed on the proxy, so a database can be removed without loading its data.
        getDataManager().deleteDatabase(this);
    }
    
    public final Properties getPermissionsByGroup(String groupName) throws BusinessObjectException {
        loadImpl();
        return ((Database)getImpl()).getPermissionsByGroup(groupName);
    } 
    
    public final void updatePermissionsByGroup(String groupName, Properties permissions) throws BusinessObjectException {
        loadImpl();
        ((Database)getImpl()).updatePermissionsByGroup(groupName, permissions);
    }

    public final Collection getCollection(String name) throws BusinessObjectException {
        // The DataManager is expected to return a CollectionProxy here; it is given this proxy's
        // DataManager so later calls on it use the same one.
        CollectionProxy retVal = (CollectionProxy)getDataManager().loadCollection(this, name, false);
        retVal.setDataManager(getDataManager());
        return retVal;
    }

    public final TypedArrayList getAllCollections() throws BusinessObjectException{
        // Same list request as the impl; the warning is stored on the proxy, not on any impl.
        TypedArrayList retVal = getDataManager().loadList(6, this);
        setWarning(getDataManager().getListWarning(retVal));
        return retVal;
    }

    public final void addCollection(Collection coll) throws BusinessObjectException {
        ((AbstractBusinessObject)coll).setDataManager(getDataManager());
        
        if (coll.isNative()) {
            getDataManager().saveNativeCollection(this, (NativeCollection) coll, false);
        } else {
            getDataManager().saveSQLCollection(this, (SQLCollection)coll, false);
        }
    }
    
    public final void setDescription(String description) throws BusinessObjectException {
        loadImpl();
        getImpl().setDescription(description);
    }
    
    /**
     * The id is forwarded to an impl already loaded; an impl loaded later receives it in update().
     * getNewId reads the proxy's copy.
     */
    public final void setNewId(String newId) {
        // The proxy keeps its own copy so getNewId works whether or not the impl is loaded.
        m_newId = newId;
        if ( getImpl() != null) {
            ((Database)getImpl()).setNewId(newId);
        }
    }
    
    public final String getNewId() {
        return m_newId;
    }
    
    public final void getDiagramState(String usergroup, OutputSequence out) throws BusinessObjectException {
    	getDataManager().loadDBDiagramState(this.getId(), usergroup, out);
    }
    
    public final void setDiagramState(String usergroup, String xml) throws BusinessObjectException {
    	getDataManager().saveDBDiagramState(this.getId(), usergroup, xml);
    }
    

}
