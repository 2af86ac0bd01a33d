// Stand-in for the product's error class boa.StreamUnavailableException (outside library).
package com.drabenix.error.boa;

public class StreamUnavailableException extends com.drabenix.error.TLException {
    public StreamUnavailableException() {
        super();
    }
}
