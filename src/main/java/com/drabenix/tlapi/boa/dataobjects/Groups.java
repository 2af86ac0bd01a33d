/*
 * Ordered list of Group entries: addGroup appends without checks, keeping duplicates and nulls,
 * and getGroup copies the entries into a new array.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of groups: &lt;groups&gt;&lt;group id="..."/&gt;...&lt;/groups&gt;.
 */
public class Groups {
    private final ArrayList _groupList = new ArrayList();

    public Group[] getGroup() {
        return (Group[]) _groupList.toArray(new Group[_groupList.size()]);
    }

    public void addGroup(Group value) {
        _groupList.add(value);
    }
}
