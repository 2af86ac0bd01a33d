// Stand-in for the product's error class xql.NoResultSetException (outside library).
package com.drabenix.error.xql;

public class NoResultSetException extends com.drabenix.error.TLException {
    public NoResultSetException() {
        super();
    }
}
