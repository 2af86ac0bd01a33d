/*
 * Declares a user business object with a password, a name, a default database URI and an enabled
 * flag. The user's groups can be listed, joined and left.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * User contains a user identifier, user password, and other user-related
 * specification.
 *
 * @see BusinessObject
 */
public interface User extends BusinessObject {
    /**
     * Interface fields are implicitly static and final, so every implementation sees this same
     * fixed string.
     */
    public final String HIDDEN_PASSWORD = "<<<<>>>>";

    public TypedArrayList getGroups() throws BusinessObjectException;
    /**
     * Membership changes take a Group object, not a group id, for both adding and removing.
     */
    public void addToGroup(Group otherGroup) throws BusinessObjectException;
    public void removeFromGroup(Group otherGroup) throws BusinessObjectException;
    public String getDefaultDatabaseURI() throws BusinessObjectException;
    public void setDefaultDatabaseURI(String dbName) throws BusinessObjectException;
    public String getPassword() throws BusinessObjectException;
    public void setPassword(String password) throws BusinessObjectException;
    public String getName() throws BusinessObjectException;
    public void setName(String name) throws BusinessObjectException;
    public boolean isEnabled() throws BusinessObjectException;
    public void setEnabled( boolean isEnabled ) throws BusinessObjectException;
}
