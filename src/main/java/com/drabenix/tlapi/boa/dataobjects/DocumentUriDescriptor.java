package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link DocumentUri}: introspection, matching elements in any namespace, with the property content bound to the element's text.
 */
public class DocumentUriDescriptor extends DataObjectDescriptor {
    public DocumentUriDescriptor() {
        super(DocumentUri.class, "content", null);
    }
}
