// Stand-in for the server's permission list data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

/**
 * The permissions on a database or collection: &lt;permissions&gt;&lt;grant .../&gt;...&lt;/permissions&gt;.
 */
public class GrantList {
    private final ArrayList _grantList = new ArrayList();

    public Grant[] getGrant() {
        return (Grant[]) _grantList.toArray(new Grant[_grantList.size()]);
    }

    public Grant getGrant(int index) {
        return (Grant) _grantList.get(index);
    }

    public int getGrantCount() {
        return _grantList.size();
    }

    public void addGrant(Grant value) {
        _grantList.add(value);
    }
}
