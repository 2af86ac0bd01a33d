// Stand-in for the product's error class eis.AuthenticationException (outside library).
package com.drabenix.error.eis;

public class AuthenticationException extends com.drabenix.error.TLException {
    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }
}
