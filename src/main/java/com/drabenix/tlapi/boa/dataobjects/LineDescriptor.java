package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Line}: introspection, matching elements in any namespace, with the property value bound to the element's text.
 */
public class LineDescriptor extends DataObjectDescriptor {
    public LineDescriptor() {
        super(Line.class, "value", null);
    }
}
