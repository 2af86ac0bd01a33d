// Stand-in for the product's error class server.NoSuchSessionException (outside library).
package com.drabenix.error.server;

public class NoSuchSessionException extends com.drabenix.error.TLException {
    public NoSuchSessionException() {
        super();
    }

    public NoSuchSessionException(String message) {
        super(message);
    }
}
