// Stand-in for the product's error class server.LicenseExpiredException (outside library).
package com.drabenix.error.server;

public class LicenseExpiredException extends com.drabenix.error.eis.AuthenticationException {
}
