// Stand-in for the product's error class boa.ParsingFailedException (outside library).
package com.drabenix.error.boa;

public class ParsingFailedException extends com.drabenix.error.TLException {
    public ParsingFailedException(Throwable cause) {
        super(cause);
    }
}
