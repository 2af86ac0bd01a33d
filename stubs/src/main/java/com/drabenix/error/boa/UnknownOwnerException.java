// Stand-in for the product's error class boa.UnknownOwnerException (outside library).
package com.drabenix.error.boa;

public class UnknownOwnerException extends com.drabenix.error.TLException {
    public UnknownOwnerException() {
        super();
    }
}
