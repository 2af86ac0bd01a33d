// Stand-in for the product's configuration property data object (outside library), bound by Castor introspection.
package com.drabenix.util.config.dataobject;

public class Property {
    private String _name;
    private String _value;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }
}
