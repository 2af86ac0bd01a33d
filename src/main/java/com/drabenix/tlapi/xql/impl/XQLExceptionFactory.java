package com.drabenix.tlapi.xql.impl;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.eis.AuthenticationException;
import com.drabenix.error.eis.ConnectionException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.eis.TransactionException;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLExecuteException;
import com.drabenix.tlapi.xql.XQLTransactionException;

import javax.resource.ResourceException;

/**
 * The XQLExceptionFactory creates and Returns XQLExceptions from 
 * javax.resource.ResourceException  
 */
public final class XQLExceptionFactory
{
	/**
	 * generateXQLException
	 * @param resourceException the ResourceException 
	 * @return XQLException 
	 */
	public static final XQLException generateXQLException(ResourceException resourceException)
	{
		// With assertions disabled, a null argument fails the instanceof test and yields an
		// XQLException built from null.
		assert resourceException != null:"Error: The paraneter 'resourceException' must not be NULL.";
		// Exceptions without TLMessageEnabled skip these tests and become a plain XQLException.
		if (resourceException instanceof TLMessageEnabled)
		{
			TLMessageEnabled tlMessageEnabled = (TLMessageEnabled) resourceException;
			// The type tests look at the wrapped TL exception, not the resource exception itself.
			// The first match wins, so authentication is checked before connection, transaction
			// and execution. Each result still wraps the original resource exception.
			TLMessageEnabled tlException = tlMessageEnabled.getTLException();
			// Could be a authentication exception.
			if (tlException instanceof AuthenticationException ||
				tlException instanceof com.drabenix.error.system.AuthenticationException)
					return new XQLAuthenticationException(resourceException); 
			// Could be a connection exception.
			if (tlException instanceof ConnectionException)
				return new XQLConnectionException(resourceException); 
			// Could be a transaction exception.
			if (tlException instanceof TransactionException)
				return new XQLTransactionException(resourceException); 
			// Could be a execute exception.
			if (tlException instanceof ExecutionException) 
		   		return new XQLExecuteException(resourceException);
		}
		// Nothing more specific.
		return new XQLException(resourceException);
	}
}
