// Stand-in for the product's error class boa.GeneralRuntimeException (outside library).
package com.drabenix.error.boa;

public class GeneralRuntimeException extends com.drabenix.error.TLRuntimeException {
    public GeneralRuntimeException(String message) {
        super(message);
    }
}
