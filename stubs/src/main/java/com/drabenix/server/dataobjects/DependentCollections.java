// Stand-in for the server's dependent collections data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

/**
 * The collections stored in a data source: &lt;dependent-collections&gt;&lt;collection uri="tig:///db/coll"/&gt;...&lt;/dependent-collections&gt;.
 */
public class DependentCollections {
    private final ArrayList _collectionList = new ArrayList();

    public DependentCollection[] getCollection() {
        return (DependentCollection[]) _collectionList.toArray(new DependentCollection[_collectionList.size()]);
    }

    public int getCollectionCount() {
        return _collectionList.size();
    }

    public void addCollection(DependentCollection value) {
        _collectionList.add(value);
    }
}
