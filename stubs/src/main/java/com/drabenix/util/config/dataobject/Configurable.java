// Stand-in for the product's configurable data object (outside library), bound by Castor introspection.
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;

public class Configurable {
    private String _id;
    private final ArrayList _instanceList = new ArrayList();

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public Instance[] getInstance() {
        return (Instance[]) _instanceList.toArray(new Instance[_instanceList.size()]);
    }

    public void addInstance(Instance instance) {
        _instanceList.add(instance);
    }
}
