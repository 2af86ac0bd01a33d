package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Pathaliases}: introspection, matching elements in any namespace.
 */
public class PathaliasesDescriptor extends DataObjectDescriptor {
    public PathaliasesDescriptor() {
        super(Pathaliases.class, null, null);
    }
}
