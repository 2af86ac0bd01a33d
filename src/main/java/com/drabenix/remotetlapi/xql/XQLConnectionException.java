package com.drabenix.remotetlapi.xql;

/**
 *  Exception thrown when an attempt to obtain a XQLConnection object
 *  fails.
 *
 */

public class XQLConnectionException  extends XQLException {
  
 /**
 *  Constructs a new XQLConnectionException object wrapping the given exception
 * @param exception the internal exception
  */

    public XQLConnectionException (Exception exception){
        // The wrapped exception becomes the cause that getNextXQLException reads from.
        super (exception );
    }
    
}   // our XQLConnectionException class ends
