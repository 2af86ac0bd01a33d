// Stand-in for the product's persistent-storage library (pcs.io): an IO adapter name is already taken.
package com.drabenix.pcs.io;

public class IODuplicateKeyException extends IOAdapterException {
    public IODuplicateKeyException(String message) {
        super(message);
    }
}
