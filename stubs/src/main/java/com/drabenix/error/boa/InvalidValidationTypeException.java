// Stand-in for the product's error class boa.InvalidValidationTypeException (outside library).
package com.drabenix.error.boa;

public class InvalidValidationTypeException extends com.drabenix.error.TLException {
    public InvalidValidationTypeException() {
        super();
    }
}
