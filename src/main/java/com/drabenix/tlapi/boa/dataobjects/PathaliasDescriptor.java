package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Pathalias}: introspection, matching elements in any namespace.
 */
public class PathaliasDescriptor extends DataObjectDescriptor {
    public PathaliasDescriptor() {
        super(Pathalias.class, null, null);
    }
}
