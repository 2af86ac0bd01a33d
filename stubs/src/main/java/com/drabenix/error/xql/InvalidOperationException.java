// Stand-in for the product's error class xql.InvalidOperationException (outside library).
package com.drabenix.error.xql;

public class InvalidOperationException extends com.drabenix.error.TLException {
    public InvalidOperationException() {
        super();
    }
}
