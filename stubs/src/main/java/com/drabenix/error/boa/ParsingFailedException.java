// Stand-in for the product's error class boa.ParsingFailedException (outside library).
package com.drabenix.error.boa;

public class ParsingFailedException extends com.drabenix.error.TLException {
    public ParsingFailedException() {
        super();
    }

    public ParsingFailedException(String message) {
        super(message);
    }

    public ParsingFailedException(Throwable cause) {
        super(cause);
    }
}
