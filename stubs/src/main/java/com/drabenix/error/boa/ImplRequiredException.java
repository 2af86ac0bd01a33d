// Stand-in for the product's error class boa.ImplRequiredException (outside library).
package com.drabenix.error.boa;

public class ImplRequiredException extends com.drabenix.error.TLException {
    public ImplRequiredException(Throwable cause) {
        super(cause);
    }
}
