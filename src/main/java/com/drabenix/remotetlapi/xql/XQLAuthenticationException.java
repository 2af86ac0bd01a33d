package com.drabenix.remotetlapi.xql;

/**
 *  Exception thrown when an attempt to obtain a XQLConnection object
 *  fails.
 */
public class XQLAuthenticationException  extends XQLException {
  
 /**
 *  Constructs a new XQLAuthenticationException object with a given exception.
 * @param exception the exception to insert as the internal
 *		exception
 */

    public XQLAuthenticationException (Exception exception){
        // Keeps the given exception as the cause, so getNextXQLException can wrap it later.
        super (exception);
    }
    
}   // our XQLAuthenticationException class ends here
