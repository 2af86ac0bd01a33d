/*
 * Transaction failure declared by Connection's auto-commit, begin, commit and rollback; built from
 * a reason, a reason with an error code, or a ResourceException.
 */
package com.drabenix.tlapi.xql;

import javax.resource.ResourceException;

public class XQLTransactionException
    extends XQLException
{
    public XQLTransactionException(String reason)
    {
        super(reason);
    }

    public XQLTransactionException(String reason, String errorCode)
    {
        super(reason, errorCode);
    }

    public XQLTransactionException(ResourceException resourceException)
	{
		super(resourceException);
	}
}
