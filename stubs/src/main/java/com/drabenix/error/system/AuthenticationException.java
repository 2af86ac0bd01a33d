// Stand-in for the product's error class system.AuthenticationException (outside library).
package com.drabenix.error.system;

public class AuthenticationException extends com.drabenix.error.eis.AuthenticationException {
}
