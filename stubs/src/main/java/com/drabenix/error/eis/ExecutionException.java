// Stand-in for the product's error class eis.ExecutionException (outside library).
package com.drabenix.error.eis;

public class ExecutionException extends com.drabenix.error.TLException {
    public ExecutionException(String message) {
        super(message);
    }
}
