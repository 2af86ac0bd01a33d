// Stand-in for the product's error class server.LicenseExpiredException (outside library).
package com.drabenix.error.server;

public class LicenseExpiredException extends com.drabenix.error.eis.AuthenticationException {
    public LicenseExpiredException() {
        super();
    }

    public LicenseExpiredException(String message) {
        super(message);
    }

    public LicenseExpiredException(Throwable cause) {
        super(cause);
    }
}
