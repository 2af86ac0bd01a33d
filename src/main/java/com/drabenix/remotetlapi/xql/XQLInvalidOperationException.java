package com.drabenix.remotetlapi.xql;

/**
 * Invalid Operation exception. This is thrown when
 * inconsistent operations are done on XML objects for 
 * example: the connection has been closed
 */
public class XQLInvalidOperationException extends XQLException {
    /**
    * Constructor*/
    public XQLInvalidOperationException (Throwable throwable){
	// The throwable becomes the cause.
	super (throwable);
    }
    
    /**
    * Constructor*/
    public XQLInvalidOperationException (String reason){
    	// Carries only a reason, with no cause to chain.
    	super (reason);
    }
}
