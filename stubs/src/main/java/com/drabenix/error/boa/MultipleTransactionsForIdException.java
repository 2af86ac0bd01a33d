// Stand-in for the product's error class boa.MultipleTransactionsForIdException (outside library).
package com.drabenix.error.boa;

public class MultipleTransactionsForIdException extends com.drabenix.error.TLException {
    public MultipleTransactionsForIdException() {
        super();
    }
}
