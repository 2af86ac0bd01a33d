/*
 * Stands in for a group by id and loads a GroupImpl from the data manager on first need.
 * createGroup instead attaches a new impl with a default descriptor. update, delete,
 * setDescription and the add operations load the impl and delegate to it; getUsers and the remove
 * operations work on the proxy without loading.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.util.List;

public final class GroupProxy  extends AbstractProxy implements Group {

    public GroupProxy(String id) {
        super(id);
    }

    public static Group createGroup(String groupId) throws BusinessObjectException {
        GroupProxy proxy  = new GroupProxy(groupId);
        // The impl is attached at once, so loadImpl never asks the data manager for a newly
        // created group.
        GroupImpl impl    = new GroupImpl(groupId, null);
        proxy.setImpl(impl);
        impl.setDataObject(DataObjectFactory.createGroupDescriptor());
        return proxy;
    }

    protected final void loadImpl() throws BusinessObjectException {
        if (getImpl() == null)
            m_impl = (GroupImpl) getDataManager().loadGroup(getId());
    }

    public final void update() throws BusinessObjectException {
        loadImpl();
        ((Group)getImpl()).update();
    }

    public final void delete() throws BusinessObjectException {
        loadImpl();
        ((Group)getImpl()).delete();
    }

    public final TypedArrayList getUsers() throws BusinessObjectException {
        TypedArrayList list = getDataManager().loadList(15, this);
        setWarning(getDataManager().getListWarning(list));
        return list;
    }

    public final void addUser(User user) throws BusinessObjectException {
        loadImpl();
        // The user is first added against this proxy, then given the proxy's data manager, then
        // added through the impl, whose addUser calls the user's addToGroup again with the impl.
        // The user must be a UserProxy for the cast below.
        user.addToGroup(this);
        ((UserProxy)user).setDataManager(this.getDataManager());
        ((Group)getImpl()).addUser(user);
    }

    public final void addUsers(List users) throws BusinessObjectException {
        loadImpl();
        ((Group)getImpl()).addUsers(users);
    }

    public final void removeUser(User user) throws BusinessObjectException {
        user.removeFromGroup(this);
    }

    public final void removeAllUsers(List users) throws BusinessObjectException {
        for (int i=0; i< users.size(); ++i) {
            User user = (User) users.get(i);
            removeUser(user);
        }
    }

    public final void setDescription(String newDescription) throws BusinessObjectException {
        loadImpl();
        getImpl().setDescription(newDescription);
    }
}
