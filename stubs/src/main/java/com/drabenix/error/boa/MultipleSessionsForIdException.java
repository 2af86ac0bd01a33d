// Stand-in for the product's error class boa.MultipleSessionsForIdException (outside library).
package com.drabenix.error.boa;

public class MultipleSessionsForIdException extends com.drabenix.error.TLException {
    public MultipleSessionsForIdException() {
        super();
    }
}
