/*
 * Holds the loaded state of a user group and carries out group operations through its data
 * manager. setDataObject copies only the description from a group descriptor, with a fresh
 * descriptor used when null is passed. Membership changes are made from the user side: adding or
 * removing a user calls that user's addToGroup or removeFromGroup with this group.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.util.List;

public final class GroupImpl extends AbstractImpl implements Group {
    public GroupImpl(String groupId, DataManager dataManager) {
        super(groupId, dataManager);
    }

    public final void setDataObject(Object dataObject) throws BusinessObjectException {
        GroupDescriptor dataObj;
        if (dataObject == null)
            dataObj = DataObjectFactory.createGroupDescriptor();
        else
            dataObj = (GroupDescriptor) dataObject;

        // Only the description is taken from the descriptor; no other descriptor field is kept
        // here.
        m_description = dataObj.getDescription();
    }

    public final void update() throws BusinessObjectException {
        getDataManager().saveGroup(this, true);
    }

    public final void delete() throws BusinessObjectException {
        getDataManager().deleteGroup(this);
    }

    public final TypedArrayList getUsers() throws BusinessObjectException {
        // Loads the member list afresh on every call, passing 15 and this group, and records the
        // warning the data manager derives from that list, replacing any earlier warning.
        TypedArrayList list = getDataManager().loadList(15, this);
        setWarning(getDataManager().getListWarning(list));
        return list;
    }

    public final void addUser(User user) throws BusinessObjectException {
        user.addToGroup(this);
    }

    public final void addUsers(List users) throws BusinessObjectException {
        for (int i=0; i< users.size(); ++i) {
            User user = (User) users.get(i);
            addUser(user);
        }
    }

    public final void removeUser(User user) throws BusinessObjectException {
        user.removeFromGroup(this);
    }

    /**
     * Removes only the users in the given list, not every member of the group.
     */
    public final void removeAllUsers(List users) throws BusinessObjectException {
        for (int i=0; i< users.size(); ++i) {
            User user = (User) users.get(i);
            user.removeFromGroup(this);
        }
    }
}
