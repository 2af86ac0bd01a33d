/*
 * Declares a group of users as a business object, with single and list forms for adding and
 * removing members; the list forms take a raw List.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.util.List;

/**
 * Group gathers users.
 *
 * @see BusinessObject
 */
public interface Group extends BusinessObject {
    public TypedArrayList getUsers() throws BusinessObjectException;
    public void addUser(User user) throws BusinessObjectException;
    public void addUsers(List users) throws BusinessObjectException;
    public void removeUser(User user) throws BusinessObjectException;
    public void removeAllUsers(List users) throws BusinessObjectException;
}
