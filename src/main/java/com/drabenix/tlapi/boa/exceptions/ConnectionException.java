package com.drabenix.tlapi.boa.exceptions;

/**
 * Thrown when no connection to the server can be made.
 */
public final class ConnectionException extends BusinessObjectException {
	/**
	 * ConnectionException constructor
	 * @param ex the wrapped exception
	 */
	public ConnectionException(Exception ex) {
		super(ex);
	}
}
