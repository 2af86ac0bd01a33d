// Stand-in for the product's error class eis.TransactionException (outside library).
package com.drabenix.error.eis;

public class TransactionException extends com.drabenix.error.TLException {
    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(Throwable cause) {
        super(cause);
    }
}
