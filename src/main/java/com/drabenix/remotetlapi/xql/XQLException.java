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
	    if (t == null) {
	        return null;
	    }
	    if (t instanceof XQLException) {
	        return (XQLException) t;
	    }
	
	    // A cause that is not a ResourceException fails the cast, and the method then returns
	    // null.
	    try {
	        ResourceException re = (ResourceException) t;
	        // A cause that is not itself an XQLException is returned as a new XQLException with
	        // its reason, error code and cause, so the next call moves on down the chain.
	        xqle = new XQLException (re.getMessage (), re.getErrorCode ());
	        xqle.initCause (re.getCause ());
	    }
	    catch (ClassCastException cce) {
	      // do nothing - if we cant cast then we get back a null
	    }
    	return xqle;
    }
}  // our XQLException class ends
