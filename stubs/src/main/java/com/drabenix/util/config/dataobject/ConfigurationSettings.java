// Stand-in for the product's configuration settings data object (outside library), bound by Castor introspection.
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;

public class ConfigurationSettings {
    private final ArrayList _rootList = new ArrayList();

    public Root[] getRoot() {
        return (Root[]) _rootList.toArray(new Root[_rootList.size()]);
    }

    public void addRoot(Root root) {
        _rootList.add(root);
    }
}
