// Stand-in for the product's error class boa.NoSessionFoundException (outside library).
package com.drabenix.error.boa;

public class NoSessionFoundException extends com.drabenix.error.TLException {
    public NoSessionFoundException() {
        super();
    }
}
