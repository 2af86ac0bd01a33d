/*
 * Ordered list of TransactionDescriptor entries; addTransactionDescriptor appends in order without
 * checks and keeps duplicates and nulls.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of transactions: &lt;transactions&gt;&lt;transaction-descriptor .../&gt;...&lt;/transactions&gt;.
 */
public class Transactions {
    private final ArrayList _transactionDescriptorList = new ArrayList();

    public TransactionDescriptor[] getTransactionDescriptor() {
        // Returns a new typed array on each call, empty when no entry was added.
        return (TransactionDescriptor[]) _transactionDescriptorList.toArray(new TransactionDescriptor[_transactionDescriptorList.size()]);
    }

    public void addTransactionDescriptor(TransactionDescriptor value) {
        _transactionDescriptorList.add(value);
    }
}
