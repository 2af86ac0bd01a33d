// Stand-in for the product's persistent-storage library (pcs.io): the factory or adapter is closed.
package com.drabenix.pcs.io;

public class IOClosedException extends IOAdapterException {
    public IOClosedException(String message) {
        super(message);
    }
}
