package com.drabenix.remotetlapi.xql;

/**
 *  Exception thrown when an attempt to execute a XQL statement
 *  fails for any reason other than a connection problem; for
 *  example, a problem in the underlying XML driver.
 *
 */
public class XQLExecuteException  extends XQLException {
  
 /**
 *  Constructs a new XQLExecuteException object and saves the given cause for later access
 * @param exception the cause   
 */

    public XQLExecuteException (Exception exception){
        // The exception becomes the cause, so getNextXQLException can unwrap it when it is a
        // ResourceException.
        super (exception);
    }
    
}   // our XQLExecuteException class ends
