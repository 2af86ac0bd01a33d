// Stand-in for the product's configuration instance data object (outside library), bound by Castor introspection.
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;

public class Instance {
    private String _id;
    private final ArrayList _propertyList = new ArrayList();

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public Property[] getProperty() {
        return (Property[]) _propertyList.toArray(new Property[_propertyList.size()]);
    }

    public void addProperty(Property property) {
        _propertyList.add(property);
    }

    public void clearProperty() {
        _propertyList.clear();
    }
}
