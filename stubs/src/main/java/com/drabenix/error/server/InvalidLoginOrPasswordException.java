// Stand-in for the product's error class server.InvalidLoginOrPasswordException (outside library).
package com.drabenix.error.server;

public class InvalidLoginOrPasswordException extends com.drabenix.error.eis.AuthenticationException {
    public InvalidLoginOrPasswordException(String message) {
        super(message);
    }
}
