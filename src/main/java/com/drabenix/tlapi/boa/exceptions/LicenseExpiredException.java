package com.drabenix.tlapi.boa.exceptions;

/**
 * Thrown by all methods when a call to the Timeline runtime returns a message indicating that the product license has expired.
 */
public final class LicenseExpiredException extends BusinessObjectException {
	/**
	 * LicenseExpiredException constructor
	 * @param ex the wrapped exception
	 */
	public LicenseExpiredException(Exception ex) {
		super(ex);
	}
	/**
	 * LicenseExpiredException constructor
	 * @param errorMsg the error message
	 */
	public LicenseExpiredException(String errorMsg) {
		super(errorMsg);
	}
	/**
	 * LicenseExpiredException constructor
	 * @param errorMsg the error message
	 * @param ex the cause
	 */
	public LicenseExpiredException(String errorMsg, Exception ex) {
		// Public way to give a message plus cause; it can reach the package-private two-argument
		// superclass constructor because both classes share a package.
		super(errorMsg, ex);
	}
}
