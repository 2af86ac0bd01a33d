/*
 * Gathers the entries of a collection list in arrival order; getColl copies them into a new array
 * on each call.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of collections: &lt;collections&gt;&lt;coll .../&gt;...&lt;/collections&gt;.
 */
public class Collections {
    private final ArrayList _collList = new ArrayList();

    public Coll[] getColl() {
        return (Coll[]) _collList.toArray(new Coll[_collList.size()]);
    }

    public void addColl(Coll value) {
        _collList.add(value);
    }
}
