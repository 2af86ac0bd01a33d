// Stand-in for the product's error class xql.ClosedStatementException (outside library).
package com.drabenix.error.xql;

public class ClosedStatementException extends com.drabenix.error.TLException {
    public ClosedStatementException() {
        super();
    }
}
