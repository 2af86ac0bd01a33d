package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Session}: introspection, matching elements in any namespace, with the property content bound to the element's text.
 */
public class SessionDescriptor extends DataObjectDescriptor {
    public SessionDescriptor() {
        super(Session.class, "content", null);
    }
}
