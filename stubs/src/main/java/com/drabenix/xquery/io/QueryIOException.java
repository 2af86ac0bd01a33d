// Stand-in for the product's query input error (outside library).
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;

public class QueryIOException extends TLException {
    private QueryIOException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The error for an input that could not be read. */
    public static QueryIOException uriNotLoaded(Exception cause, String uri) {
        return new QueryIOException("Unable to load " + uri, cause);
    }
}
