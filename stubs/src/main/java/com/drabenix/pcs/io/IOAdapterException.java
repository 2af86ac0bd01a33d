// Stand-in for the product's persistent-storage library (pcs.io): the checked error of an IO adapter.
package com.drabenix.pcs.io;

public class IOAdapterException extends Exception {
    public IOAdapterException(String message) {
        super(message);
    }

    public IOAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
