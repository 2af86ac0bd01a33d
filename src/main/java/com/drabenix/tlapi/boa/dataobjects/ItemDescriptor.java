package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Item}: introspection, matching elements in any namespace.
 */
public class ItemDescriptor extends DataObjectDescriptor {
    public ItemDescriptor() {
        super(Item.class, null, null);
    }
}
