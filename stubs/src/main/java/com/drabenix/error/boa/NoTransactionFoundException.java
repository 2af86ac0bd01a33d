// Stand-in for the product's error class boa.NoTransactionFoundException (outside library).
package com.drabenix.error.boa;

public class NoTransactionFoundException extends com.drabenix.error.TLException {
    public NoTransactionFoundException() {
        super();
    }
}
