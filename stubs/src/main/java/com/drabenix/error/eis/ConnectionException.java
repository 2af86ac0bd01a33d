// Stand-in for the product's error class eis.ConnectionException (outside library).
package com.drabenix.error.eis;

public class ConnectionException extends com.drabenix.error.TLException {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
