package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Name}: introspection, matching elements in any namespace, with the property content bound to the element's text.
 */
public class NameDescriptor extends DataObjectDescriptor {
    public NameDescriptor() {
        super(Name.class, "content", null);
    }
}
