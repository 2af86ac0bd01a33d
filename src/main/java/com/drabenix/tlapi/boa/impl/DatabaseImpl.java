/*
 * Represents one database, holding its descriptor and a map from group name to that group's
 * granted permissions. Saving, deleting, loading collections and diagram state are all passed to
 * the DataManager together with this object. Each group's grants are cached as a
 * whitespace-separated string of permission names. getPermissionsByGroup expands that string on
 * top of a fixed set of defaults, and toPermissionString builds it back from Properties.
 * setDataObject must run before any permission method, because the group map is only created
 * there.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.GroupPermissionSaveException;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public final class DatabaseImpl extends AbstractImpl implements Database {
    private DatabaseDescriptor m_databaseData = new DatabaseDescriptor(); // initialize with "empty" data so we don't blow up before setDataObject() is called.
    private String m_newId;
    /**
     * Group name to a space-separated list of granted permission names, e.g. "Read_Database
     * Create_Collection"; null until setDataObject runs.
     */
    private Map m_groupPermissions;
    /**
     * One shared table in which every known permission is "false". It is copied into each result
     * and never handed out itself, so callers cannot change it.
     */
    private static final Properties m_defaultPermissions = new Properties();
    
    static {
        m_defaultPermissions.setProperty("Read_Database", String.valueOf(Boolean.FALSE));
        m_defaultPermissions.setProperty("Update_Database", String.valueOf(Boolean.FALSE));
        m_defaultPermissions.setProperty("Delete_Database", String.valueOf(Boolean.FALSE));
        m_defaultPermissions.setProperty("Create_Collection", String.valueOf(Boolean.FALSE));
    }
    
    public DatabaseImpl(String id, DataManager dmgr) {
        super(id, dmgr);
    }

    /**
     * A null argument gets a freshly created descriptor rather than leaving the previous one in
     * place; the group map is then rebuilt from the new descriptor's grant list.
     */
    public final void setDataObject(Object data) throws BusinessObjectException {
        if (data == null) {
            m_databaseData = DataObjectFactory.createDatabaseDescriptor();
        }else {
            m_databaseData = (DatabaseDescriptor) data;
        }
        if (m_groupPermissions == null) {
            m_groupPermissions = new HashMap();
        } else {
            m_groupPermissions.clear();
        }
        processGrantList();
    }
    
    public final void update() throws BusinessObjectException {
        getDataManager().saveDatabase(this, true);
    }
    
    public final void delete() throws BusinessObjectException {
        getDataManager().deleteDatabase(this);
    }
    
    public final Properties getPermissionsByGroup(String groupName) {
        String permissionString = (String) m_groupPermissions.get(groupName);
        // A new Properties is built on every call, so callers may modify the result without
        // touching the cache.
        Properties retVal = new Properties();
        // First set the default permissions
        retVal.putAll(m_defaultPermissions);
        // Turn on any database permissions that are configured in the db
        if (permissionString != null) {
            // Each token becomes a "true" entry, even names not in the default table. For example
            // "Read_Database Create_Collection" yields Read_Database and Create_Collection true,
            // and Update_Database and Delete_Database false.
            StringTokenizer tokens = new StringTokenizer(permissionString);
            while (tokens.hasMoreTokens()) {
                retVal.setProperty(tokens.nextToken(), Boolean.TRUE.toString());
            }
        }
        return retVal;
    }
    
    public final void updatePermissionsByGroup(String groupName, Properties permissions) throws BusinessObjectException {
        // The failure is held and thrown after the try so that the cache is updated only when the
        // save succeeded.
        BusinessObjectException ex = null;
        try {
            getDataManager().savePermissionsByGroup(this, groupName, permissions);
        } catch (Exception e) {
            // The group name is attached as an argument so the error identifies which group
            // failed.
            GroupPermissionSaveException gpse = new GroupPermissionSaveException(e);
            gpse.setArguments(groupName);
            ex = new BusinessObjectException(gpse);
        }
        if (ex == null) {
            // A null permissions argument stores null, after which getPermissionsByGroup returns
            // only the defaults for that group.
            m_groupPermissions.put(groupName, toPermissionString(permissions));
        } else {
            throw ex;
        }
    }

    // Builds the whitespace-separated list of granted permissions that getPermissionsByGroup reads
    static String toPermissionString(Properties permissions) {
        // Only values whose text equals "true" ignoring case count as granted. For example
        // {Read_Database=TRUE, Update_Database=false} gives "Read_Database", and all-false input
        // gives an empty string. Names come out in the hash table's iteration order.
        if (permissions == null) {
            return null;
        }
        StringBuffer granted = new StringBuffer();
        for (Iterator it = permissions.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (Boolean.TRUE.toString().equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                granted.append(entry.getKey()).append(' ');
            }
        }
        // trim removes the single trailing space left by the last append.
        return granted.toString().trim();
    }

    public final Collection getCollection(String name) throws BusinessObjectException {
        return getDataManager().loadCollection(this, name, false);
    }

    public final TypedArrayList getAllCollections() throws BusinessObjectException{
        // The list warning, if any, is stored on this object so callers can read it after the
        // call.
        TypedArrayList retVal = getDataManager().loadList(6, this);
        setWarning(getDataManager().getListWarning(retVal));
        return retVal;
    }

    /**
     * The collection is bound to this database's DataManager before saving. isNative decides which
     * save call and cast are used, so the flag must match the collection's real type.
     */
    public final void addCollection(Collection coll) throws BusinessObjectException {
        ((AbstractBusinessObject)coll).setDataManager(getDataManager());
        
        if (coll.isNative()) {
            getDataManager().saveNativeCollection(this, (NativeCollection) coll, false);
        } else {
            getDataManager().saveSQLCollection(this, (SQLCollection)coll, false);
        }
    }
    
    public final String getDescription() {
        return m_databaseData.getDescription();
    }
    
    public final void setDescription(String desc) {
        m_databaseData.setDescription(desc);
    }
    
    public final void setNewId(String newId) {
        m_newId = newId;
    }
    
    public final String getNewId() {
        return m_newId;
    }
    
    private void processGrantList() {
        // Replaces whatever map setDataObject prepared with the one built from the descriptor's
        // grant list.
        m_groupPermissions = convertGrantList(m_databaseData.getPermissions());
    }
    
    public final void getDiagramState(String usergroup, OutputSequence out) throws BusinessObjectException {
    	// Diagram state is keyed by database id and user group, and the XML is written into out.
    	getDataManager().loadDBDiagramState(this.getId(), usergroup, out);
    }
    
    public final void setDiagramState(String usergroup, String xml) throws BusinessObjectException {
    	getDataManager().saveDBDiagramState(this.getId(), usergroup, xml);
    }
    

}
