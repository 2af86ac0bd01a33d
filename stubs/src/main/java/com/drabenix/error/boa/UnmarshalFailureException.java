// Stand-in for the product's error class boa.UnmarshalFailureException (outside library).
package com.drabenix.error.boa;

public class UnmarshalFailureException extends com.drabenix.error.TLException {
    public UnmarshalFailureException(Throwable cause) {
        super(cause);
    }
}
