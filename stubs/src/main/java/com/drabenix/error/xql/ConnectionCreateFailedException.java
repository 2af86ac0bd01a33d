// Stand-in for the product's error class xql.ConnectionCreateFailedException (outside library).
package com.drabenix.error.xql;

public class ConnectionCreateFailedException extends com.drabenix.error.TLException {
    public ConnectionCreateFailedException() {
        super();
    }
}
