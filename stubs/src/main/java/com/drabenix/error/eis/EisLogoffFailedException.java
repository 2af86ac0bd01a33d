// Stand-in for the product's error class eis.EisLogoffFailedException (outside library).
package com.drabenix.error.eis;

public class EisLogoffFailedException extends AuthenticationException {
    public EisLogoffFailedException() {
        super();
    }
}
