package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.eis.AuthenticationException;
import com.drabenix.error.eis.ConnectionException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.eis.TransactionException;
import com.drabenix.remotetlapi.xql.XQLAuthenticationException;
import com.drabenix.remotetlapi.xql.XQLConnectionException;
import com.drabenix.remotetlapi.xql.XQLException;
import com.drabenix.remotetlapi.xql.XQLExecuteException;
import com.drabenix.remotetlapi.xql.XQLTransactionException;

import javax.resource.ResourceException;

/** 
  * A factory class for creating XQL type exceptions based on 
  * ResourceException input. <p> 
  */ 

public final class XQLExceptionFactory {
	//-----------------------------------------------------------------------------------
	// Static Methods 
	//-----------------------------------------------------------------------------------
	/** 
	  * Generate one of the XQL-correct exceptions based on the specific 
	  * type of exception returned from the error system. <p>
	  */
	public static final XQLException generateXQLException(ResourceException resourceException) {
		// Check arguments 
		assert resourceException != null : "Error: The paraneter 'resourceException' must not be NULL.";
		// Only exceptions carrying TL data are classified. Anything else, and any inner exception
		// matching none of the types, becomes a plain XQLException.
		if (resourceException instanceof TLMessageEnabled) {
			// Unwrap the inner exception 
			TLMessageEnabled tlException = 
				((TLMessageEnabled)resourceException).getTLException(); 
			//  Switch logic based on the instanceof comparisons   		
			if (tlException instanceof AuthenticationException || tlException instanceof com.drabenix.error.system.AuthenticationException) {
				// The outer ResourceException is passed on, not the unwrapped inner exception.
				return(new XQLAuthenticationException(resourceException));  // RETURN
			}
			else if (tlException instanceof ConnectionException) {
				return(new XQLConnectionException(resourceException));	// RETURN			
			}
			else if (tlException instanceof TransactionException) {
				return(new XQLTransactionException(resourceException));	// RETURN		
			}
			else if (tlException instanceof ExecutionException) {
				return(new XQLExecuteException(resourceException));		// RETURN
			}			
		}
		return(new XQLException(resourceException));	// RETURN		
	}
}
