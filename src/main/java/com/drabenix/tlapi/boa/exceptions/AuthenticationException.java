package com.drabenix.tlapi.boa.exceptions;

/**
 * Thrown when the server refuses a logon: unknown user or wrong password.
 */
public final class AuthenticationException extends BusinessObjectException {
	/**
	 * AuthenticationException constructor
	 * @param ex the wrapped exception
	 */
	public AuthenticationException(Exception ex) {
		super(ex);
	}
}
