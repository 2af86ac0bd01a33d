package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link TransactionDescriptor}: introspection, matching elements in any namespace.
 */
public class TransactionDescriptorDescriptor extends DataObjectDescriptor {
    public TransactionDescriptorDescriptor() {
        super(TransactionDescriptor.class, null, null);
    }
}
