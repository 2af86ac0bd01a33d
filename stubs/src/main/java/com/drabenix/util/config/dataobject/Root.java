// Stand-in for the product's configuration root data object (outside library), bound by Castor introspection.
package com.drabenix.util.config.dataobject;

import java.io.Writer;
import java.util.ArrayList;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public class Root {
    private String _id;
    private final ArrayList _configurableList = new ArrayList();

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public Configurable[] getConfigurable() {
        return (Configurable[]) _configurableList.toArray(new Configurable[_configurableList.size()]);
    }

    public void addConfigurable(Configurable configurable) {
        _configurableList.add(configurable);
    }

    public void marshal(Writer out) throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }
}
