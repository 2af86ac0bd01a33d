// Stand-in for the product's error class xql.LogAlreadySetException (outside library).
package com.drabenix.error.xql;

public class LogAlreadySetException extends com.drabenix.error.TLException {
    public LogAlreadySetException() {
        super();
    }
}
