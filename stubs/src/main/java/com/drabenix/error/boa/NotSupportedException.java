// Stand-in for the product's error class boa.NotSupportedException (outside library).
package com.drabenix.error.boa;

public class NotSupportedException extends com.drabenix.error.TLException {
    public NotSupportedException() {
        super();
    }
}
