// Stand-in for the product's error class server.XQueryExecutionException (outside library).
package com.drabenix.error.server;

public class XQueryExecutionException extends com.drabenix.error.eis.ExecutionException {
    public XQueryExecutionException(String message) {
        super(message);
    }
}
