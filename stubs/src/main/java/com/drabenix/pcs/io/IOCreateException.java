// Stand-in for the product's persistent-storage library (pcs.io): an IO adapter could not be created.
package com.drabenix.pcs.io;

public class IOCreateException extends IOAdapterException {
    public IOCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
