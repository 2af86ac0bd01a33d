package com.drabenix.remotetlapi.xql;

/**
 * InvalidEncoding exception. This is thrown when
 * inconsistent encoding type is given
 *
 */
public class XQLInvalidEncodingException extends XQLException {

    /**
    * Constructor
    * @param throwable  encoding Exception
    */
    public XQLInvalidEncodingException (Throwable throwable){
	    // The encoding failure becomes the cause.
	    super (throwable);
    }
    

    /**
    * Constructor
    * @param String reason
    */
    public XQLInvalidEncodingException (String reason){
        // Used when there is a reason but no underlying exception.
        super (reason);
    }
}
