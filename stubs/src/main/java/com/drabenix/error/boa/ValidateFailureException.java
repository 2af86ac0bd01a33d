// Stand-in for the product's error class boa.ValidateFailureException (outside library).
package com.drabenix.error.boa;

public class ValidateFailureException extends com.drabenix.error.TLException {
    public ValidateFailureException(Throwable cause) {
        super(cause);
    }
}
