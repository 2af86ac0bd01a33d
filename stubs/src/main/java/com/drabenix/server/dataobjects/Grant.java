// Stand-in for the server's permission grant data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

/**
 * One permission granted to groups: &lt;grant permissionName="Read_Collection"&gt;&lt;group&gt;id&lt;/group&gt;...&lt;/grant&gt;.
 */
public class Grant {
    private String _permission;
    private final ArrayList _groupList = new ArrayList();

    public String getPermission() {
        return _permission;
    }

    public void setPermission(String value) {
        _permission = value;
    }

    public String[] getGroup() {
        return (String[]) _groupList.toArray(new String[_groupList.size()]);
    }

    public void addGroup(String value) {
        _groupList.add(value);
    }
}
