/*
 * Stands in for a user that is loaded on demand. Most methods call loadImpl, which fetches a
 * UserImpl from the DataManager by id the first time it is needed, and then forward the call.
 * createUser instead attaches a new UserImpl built from a default descriptor, so that user is not
 * loaded from the server, and its impl has no data manager until one is supplied.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Proxy for a TLApi business object: User.
 * 
 */
public final class UserProxy extends AbstractProxy implements User {
    public UserProxy(String userId) {
        super(userId);
    }

    /**
     * The impl starts with a null data manager, so callers such as ServerProxy.addUser attach one
     * to the proxy before saving.
     */
    public static User createUser(String userId) throws BusinessObjectException {
        UserProxy user = new UserProxy(userId);

        // Create a new user implementation backed by a default
        // user descriptor
        UserImpl userImpl = new UserImpl(userId, null);
        userImpl.setDataObject(DataObjectFactory.createUserDescriptor());
        user.setImpl(userImpl);
        return user;
    }

    /**
     * Loads only once, then reuses the impl, so edits made through setters stay in memory until
     * update. The proxy's data manager is copied onto the loaded impl.
     */
    protected final void loadImpl() throws BusinessObjectException {
        if (getImpl() == null) {
            m_impl = (UserImpl) getDataManager().loadUser(getId());
            m_impl.setDataManager(getDataManager());
        }
    }

    //User requests
    public final TypedArrayList getGroups() throws BusinessObjectException {
        loadImpl();
        return ((User) getImpl()).getGroups();
    }

    public final void addToGroup(Group group) throws BusinessObjectException {
        loadImpl();
        ((User) getImpl()).addToGroup(group);
    }

    public final void removeFromGroup(Group group)
            throws BusinessObjectException {
        // An existing impl may have been built without a data manager, as in createUser, so the
        // proxy's data manager is pushed onto it first. With no impl, the removal goes straight to
        // the data manager with this proxy and the group id, and nothing is loaded.
        if (getImpl() != null) {
            getImpl().setDataManager(getDataManager());
            ((User) getImpl()).removeFromGroup(group);
        }
        else {
            String[] groupIds = { group.getId()};
            getDataManager().removeGroupsFromUser(this, groupIds);
        }
    }

    public final String getDefaultDatabaseURI() throws BusinessObjectException {
        // These getters and setters load first, and setters change only the impl until update.
        loadImpl();
        return ((User) getImpl()).getDefaultDatabaseURI();
    }

    public final void setDefaultDatabaseURI(String newDefaultDatabaseURI)
            throws BusinessObjectException {
        loadImpl();
        ((User) getImpl()).setDefaultDatabaseURI(newDefaultDatabaseURI);
    }

    public final String getPassword() throws BusinessObjectException {
        loadImpl();
        return ((User) getImpl()).getPassword();
    }

    public final void setPassword(String newPassword)
            throws BusinessObjectException {
        loadImpl();
        ((User) getImpl()).setPassword(newPassword);
    }

    public final String getName() throws BusinessObjectException {
        loadImpl();
        return ((User) getImpl()).getName();
    }

    public final void setName(String newName) throws BusinessObjectException {
        loadImpl();
        ((User) getImpl()).setName(newName);
    }

    public final boolean isEnabled() throws BusinessObjectException {
        loadImpl();
        return ((User) getImpl()).isEnabled();
    }

    public final void setEnabled(boolean isEnabled)
            throws BusinessObjectException {
        loadImpl();
        ((User) getImpl()).setEnabled(isEnabled);
    }

    public final void update() throws BusinessObjectException {
        // Saves through the impl, which calls saveUser with true.
        loadImpl();
        ((User) getImpl()).update();
    }

    public final void delete() throws BusinessObjectException {
        loadImpl();
        ((User) getImpl()).delete();
    }

    public final void setDescription(String newDescription)
            throws BusinessObjectException {
        // The description is set on the loaded impl through its common setter.
        loadImpl();
        getImpl().setDescription(newDescription);
    }
}
