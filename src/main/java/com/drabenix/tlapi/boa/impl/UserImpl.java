/*
 * Holds a user's editable state (name, password, enabled flag, default database and group
 * memberships), loaded from a UserDescriptor by setDataObject. Setters change only local fields
 * until update saves the whole object through the DataManager. Group additions and removals, by
 * contrast, go to the data manager at once. Group lists are typed by the Group interface class,
 * which is resolved by name on first use and cached in a static field.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Implementation of a TLApi business object: User.
 */
public final class UserImpl extends AbstractImpl implements User {
    /**
     * Stored as the inverse of the descriptor's locked-by-administrator flag.
     */
    private boolean m_isEnabled; // Set (after retrieve)

    private String m_name; // Set (after retrieve)

    private String m_password; // Set (after retrieve)

    /**
     * Filled from the descriptor's group membership with one unloaded GroupProxy per group id. It
     * stays null if no descriptor with groups was applied and no group was added.
     */
    private TypedArrayList m_groupList;

    private String m_defaultDatabaseURI;

    // Lazily loaded Group class used as the element type of group lists
    static Class groupClass;

    public UserImpl(String userId, DataManager dataManager) {
        super(userId, dataManager);
    }

    /**
     * On null, values come from a fresh default descriptor and the group list is left unchanged.
     * Otherwise the argument must be a UserDescriptor.
     */
    public final void setDataObject(Object obj) throws BusinessObjectException {

        UserDescriptor userData;
        if (obj == null) {
            userData = DataObjectFactory.createUserDescriptor();
        } else {

            userData = (UserDescriptor) obj;

            GroupMembership gm = userData.getGroupMembership();
            // Resolves the Group class on first use and stores it in the static field, so later
            // calls reuse it.
            m_groupList = new TypedArrayList(groupClass == null ? groupClass = loadClass("com.drabenix.tlapi.boa.Group") : groupClass);
            for (int i = 0; i < gm.getGroupCount(); i++) {
                String groupString = gm.getGroup(i);
                m_groupList.add(new GroupProxy(groupString));
            }
        }
        m_description = userData.getDescription();
        // Inverted, so a descriptor locked by the administrator makes isEnabled() return false.
        m_isEnabled = !userData.getLockedByAdministrator();
        m_name = userData.getPersonalInformation().getName();
        m_password = userData.getPassword().getContent();
        m_defaultDatabaseURI = userData.getDefaultDatabase();
    }

    public final void update() throws BusinessObjectException {
        // Passes true, where ServerProxy.addUser passes false for a newly added user.
        getDataManager().saveUser(this, true);
    }

    public final void delete() throws BusinessObjectException {
        getDataManager().deleteUser(this);
    }

    public final TypedArrayList getGroups() {
        return m_groupList;
    }

    public final String getDefaultDatabaseURI() {
        return m_defaultDatabaseURI;
    }

    public final void setDefaultDatabaseURI(String newDefaultDatabaseURI) {
        m_defaultDatabaseURI = newDefaultDatabaseURI;
    }

    public final void addToGroup(Group group) throws BusinessObjectException {
        if (m_groupList == null) {
            m_groupList = new TypedArrayList(groupClass == null ? groupClass = loadClass("com.drabenix.tlapi.boa.Group") : groupClass);
        }

        // The data manager takes a list, so the single group goes into a one-element list. The
        // group is added to the local list only after addGroupsToUser returns without throwing.
        TypedArrayList temp = new TypedArrayList(1, groupClass == null ? groupClass = loadClass("com.drabenix.tlapi.boa.Group") : groupClass);
        temp.add(group);
        getDataManager().addGroupsToUser(this, temp);

        m_groupList.add(group);
    }

    public final void removeFromGroup(Group group)
            throws BusinessObjectException {
        // Only the group id is sent, wrapped in a one-element array.
        String[] groupIds = {group.getId()};
        getDataManager().removeGroupsFromUser(this, groupIds);
    }

    public final String getPassword() {
        return m_password;
    }

    public final void setPassword(String newPassword) {
        m_password = newPassword;
    }

    public final String getName() {

        return m_name;
    }

    public final void setName(String newName) {
        m_name = newName;
    }

    public final boolean isEnabled() {
        return m_isEnabled;
    }

    public final void setEnabled(boolean isEnabled) {
        this.m_isEnabled = isEnabled;
    }
    
    /**
     * A missing class surfaces as an unchecked NoClassDefFoundError with the
     * ClassNotFoundException as its cause, so callers need not declare it.
     */
    static Class loadClass(String className)
    {
       try
       {
          return Class.forName(className);
       }
       catch (ClassNotFoundException e)
       {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
       }
    }
}
