// Stand-in for the product's error class xql.InvalidTypeException (outside library).
package com.drabenix.error.xql;

public class InvalidTypeException extends com.drabenix.error.TLException {
    public InvalidTypeException() {
        super();
    }
}
