// Stand-in for the product's unchecked base error (outside library).
package com.drabenix.error;

public class TLRuntimeException extends RuntimeException implements TLMessageEnabled {
    public TLRuntimeException(String message) {
        super(message);
    }

    public TLMessageEnabled getTLException() {
        return this;
    }
}
