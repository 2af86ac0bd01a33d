// Stand-in for the product's error class xql.ClosedResultsetException (outside library).
package com.drabenix.error.xql;

public class ClosedResultsetException extends com.drabenix.error.TLException {
    public ClosedResultsetException() {
        super();
    }
}
