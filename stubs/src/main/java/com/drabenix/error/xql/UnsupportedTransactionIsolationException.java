// Stand-in for the product's error class xql.UnsupportedTransactionIsolationException (outside library).
package com.drabenix.error.xql;

public class UnsupportedTransactionIsolationException extends com.drabenix.error.TLException {
    public UnsupportedTransactionIsolationException() {
        super();
    }
}
