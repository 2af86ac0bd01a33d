// Stand-in for the product's error class xql.ClosedConnectionException (outside library).
package com.drabenix.error.xql;

public class ClosedConnectionException extends com.drabenix.error.TLException {
    public ClosedConnectionException() {
        super();
    }
}
