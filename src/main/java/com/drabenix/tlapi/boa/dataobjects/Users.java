/*
 * Ordered list of User entries; addUser appends without checks, and getUser returns a new array on
 * each call.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of users: &lt;users&gt;&lt;user id="..."/&gt;...&lt;/users&gt;.
 */
public class Users {
    private final ArrayList _userList = new ArrayList();

    public User[] getUser() {
        return (User[]) _userList.toArray(new User[_userList.size()]);
    }

    public void addUser(User value) {
        _userList.add(value);
    }
}
