// Stand-in for the product's error class system.UnreachableHostException (outside library).
package com.drabenix.error.system;

public class UnreachableHostException extends com.drabenix.error.eis.ConnectionException {
    public UnreachableHostException(String message) {
        super(message);
    }
}
