// Stand-in for the product's error class xql.InvalidLogFileSpecifiedException (outside library).
package com.drabenix.error.xql;

public class InvalidLogFileSpecifiedException extends com.drabenix.error.TLException {
    public InvalidLogFileSpecifiedException(Throwable cause) {
        super(cause);
    }
}
