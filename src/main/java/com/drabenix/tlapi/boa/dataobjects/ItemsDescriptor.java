package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Items}: introspection, matching elements in any namespace.
 */
public class ItemsDescriptor extends DataObjectDescriptor {
    public ItemsDescriptor() {
        super(Items.class, null, null);
    }
}
