package com.drabenix.remotetlapi.xql;

import com.drabenix.remoteconnector.jca.EISResourceException;

import javax.resource.ResourceException;

/**
 * An Exception that provides information on a XQL database access 
 * errors with Sun's JCA implementation. This class directly extends the javax.resource.ResourceException class
 * Some XML driver vendors might choose to throw more specific
 * XQL Exceptions that extends this class.
 * JCAResourceException class
 */
public class XQLException extends EISResourceException {

    /**
    *  Constructs a new XQLException object with a given exception.
    * @param exception the nested exception
    */
    public XQLException (Throwable exception){
	    // The nested throwable becomes the cause that getNextXQLException reads.
	    super (exception);
    }

    /**
    * Constructs a XQLException object with a reason 
    * 
    *@param reason  of the PRA-XML errors that is sent. 
    * Can be used to supply a reason as a String other than that derived from
    *		the NestedException
    */

    public XQLException (String reason){
    	// No cause is set here, so getNextXQLException finds no wrapped exception.
    	super (reason);
    }

    /**	Constructs a XQLException object with a reason and errorcode 
    * @param reason of the PRA-XML errors that is sent. 
    * @param errorCode  
    * Can be used to supply a errorCode as a String other than that derived from
    *		the NestedException
    */
    public XQLException (String reason, String errorCode){
    	// The error code travels with the reason.
    	super (reason,errorCode);
    }

    /**
     * Get the next exception chained to this one.
     * @return the next XQLException in the chain; null if none
     */
    public final XQLException getNextXQLException () {
    	Throwable t = this.getCause();
	    XQLException xqle = null;
	
	    // A cause that is not a ResourceException fails the cast, and the method then returns
	    // null.
	    try {
	        ResourceException re = (ResourceException) t;
	        // The caller gets a new wrapper around the cause, not the cause object itself, so
	        // identity checks against the original fail.
	        xqle = new XQLException (re);
	    }
	    catch (ClassCastException cce) {
	      // do nothing - if we cant cast then we get back a null
	    }
    	return xqle;
    }
}  // our XQLException class ends
