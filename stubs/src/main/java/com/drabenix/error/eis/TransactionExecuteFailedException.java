// Stand-in for the product's error class eis.TransactionExecuteFailedException (outside library).
package com.drabenix.error.eis;

public class TransactionExecuteFailedException extends TransactionException {
    public TransactionExecuteFailedException(Throwable cause) {
        super(cause);
    }
}
