// Stand-in for the product's error class xql.BindNameNotFoundException (outside library).
package com.drabenix.error.xql;

public class BindNameNotFoundException extends com.drabenix.error.TLException {
    public BindNameNotFoundException(Throwable cause) {
        super(cause);
    }
}
