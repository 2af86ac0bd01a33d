package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link Transactions}: introspection, matching elements in any namespace.
 */
public class TransactionsDescriptor extends DataObjectDescriptor {
    public TransactionsDescriptor() {
        super(Transactions.class, null, null);
    }
}
