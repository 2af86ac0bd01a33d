package com.drabenix.remotetlapi.xql;

	/**
	 * InvalidType exception. This is thrown when
	 * inconsistent types are given for a method
	 *
	 */
	public class XQLInvalidTypeException extends XQLException {
	    /**
	    * Constructor
	    * @param throwable  type Exception
	    */
	    public XQLInvalidTypeException(Throwable throwable){
		    // The type failure becomes the cause.
		    super (throwable);
	    }
	    

	    /**
	    * Constructor
	    * @param String reason
	    */
	    public XQLInvalidTypeException (String reason){
	        // Used when there is a reason but no underlying exception.
	        super (reason);
	    }
	
	}
