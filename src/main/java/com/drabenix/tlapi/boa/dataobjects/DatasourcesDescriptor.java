package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Datasources}: introspection, matching elements in any namespace.
 */
public class DatasourcesDescriptor extends DataObjectDescriptor {
    public DatasourcesDescriptor() {
        super(Datasources.class, null, null);
    }
}
