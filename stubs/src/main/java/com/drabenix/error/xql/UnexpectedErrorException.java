// Stand-in for the product's error class xql.UnexpectedErrorException (outside library).
package com.drabenix.error.xql;

public class UnexpectedErrorException extends com.drabenix.error.TLException {
    public UnexpectedErrorException(Throwable cause) {
        super(cause);
    }
}
