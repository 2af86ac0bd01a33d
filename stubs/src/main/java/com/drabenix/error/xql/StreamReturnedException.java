// Stand-in for the product's error class xql.StreamReturnedException (outside library).
package com.drabenix.error.xql;

public class StreamReturnedException extends com.drabenix.error.TLException {
    public StreamReturnedException() {
        super();
    }
}
