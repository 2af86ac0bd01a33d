// Stand-in for the product's error class boa.MarshalFailureException (outside library).
package com.drabenix.error.boa;

public class MarshalFailureException extends com.drabenix.error.TLException {
    public MarshalFailureException(Throwable cause) {
        super(cause);
    }
}
