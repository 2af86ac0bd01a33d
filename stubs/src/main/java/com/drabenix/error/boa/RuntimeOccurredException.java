// Stand-in for the product's error class boa.RuntimeOccurredException (outside library).
package com.drabenix.error.boa;

public class RuntimeOccurredException extends com.drabenix.error.TLException {
    public RuntimeOccurredException(Throwable cause) {
        super(cause);
    }
}
