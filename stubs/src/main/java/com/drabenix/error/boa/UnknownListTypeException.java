// Stand-in for the product's error class boa.UnknownListTypeException (outside library).
package com.drabenix.error.boa;

public class UnknownListTypeException extends com.drabenix.error.TLException {
    public UnknownListTypeException() {
        super();
    }
}
