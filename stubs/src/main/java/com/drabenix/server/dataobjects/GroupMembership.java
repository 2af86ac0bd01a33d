// Stand-in for the server's group membership data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

/**
 * The groups a user belongs to: &lt;group-membership&gt;&lt;group&gt;id&lt;/group&gt;...&lt;/group-membership&gt;.
 */
public class GroupMembership {
    private final ArrayList _groupList = new ArrayList();

    public String[] getGroup() {
        return (String[]) _groupList.toArray(new String[_groupList.size()]);
    }

    public String getGroup(int index) {
        return (String) _groupList.get(index);
    }

    public int getGroupCount() {
        return _groupList.size();
    }

    public void addGroup(String value) {
        _groupList.add(value);
    }
}
