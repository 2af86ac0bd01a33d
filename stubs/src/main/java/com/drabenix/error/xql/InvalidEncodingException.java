// Stand-in for the product's error class xql.InvalidEncodingException (outside library).
package com.drabenix.error.xql;

public class InvalidEncodingException extends com.drabenix.error.TLException {
    public InvalidEncodingException() {
        super();
    }
}
