package com.drabenix.tlapi.boa.exceptions;

import com.drabenix.error.TLException;

/**
 * Exception thrown by the Business Objects API methods.
 */
public class BusinessObjectException extends TLException {
	/**
	 * BusinessObjectException constructor.
	 * @param ex the wrapped exception
	 */
	public BusinessObjectException(Exception ex) {
		super(ex);
	}
	/**
	 * BusinessObjectException constructor.
	 * @param s the error message
	 */
	public BusinessObjectException(String s) {
		super(s);
	}
	/**
	 * BusinessObjectException constructor.
	 * @param message the error message
	 * @param cause the cause
	 */
	BusinessObjectException(String message, Exception cause) {
		// Package-private, so only classes in this package, such as LicenseExpiredException, can
		// supply both a message and a cause.
		super(message, cause);
	}
}
