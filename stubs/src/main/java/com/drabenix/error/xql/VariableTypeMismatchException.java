// Stand-in for the product's error class xql.VariableTypeMismatchException (outside library).
package com.drabenix.error.xql;

public class VariableTypeMismatchException extends com.drabenix.error.TLException {
    public VariableTypeMismatchException() {
        super();
    }
}
