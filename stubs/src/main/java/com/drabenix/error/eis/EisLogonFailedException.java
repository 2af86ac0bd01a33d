// Stand-in for the product's error class eis.EisLogonFailedException (outside library).
package com.drabenix.error.eis;

public class EisLogonFailedException extends AuthenticationException {
    public EisLogonFailedException() {
        super();
    }
}
