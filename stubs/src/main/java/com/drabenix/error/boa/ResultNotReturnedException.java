// Stand-in for the product's error class boa.ResultNotReturnedException (outside library).
package com.drabenix.error.boa;

public class ResultNotReturnedException extends com.drabenix.error.TLException {
    public ResultNotReturnedException() {
        super();
    }
}
