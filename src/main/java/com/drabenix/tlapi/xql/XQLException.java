package com.drabenix.tlapi.xql;

import com.drabenix.connector.jca.EISResourceException;

import javax.resource.ResourceException;

public class XQLException
    extends EISResourceException
{
    public XQLException(Throwable exception)
    {
        super(exception);
    }

    public XQLException(String reason)
    {
        super(reason);
    }

    public XQLException(String reason, String errorCode)
    {
        super(reason, errorCode);
    }

    /**
     * Returns the cause when it is an XQLException, and null when there is none. Any other
     * ResourceException cause gives a new XQLException with its reason, error code and cause, so
     * the next call moves on down the chain. Any other cause gives null.
     */
    public final XQLException getNextXQLException()
    {
        Throwable throwable = this.getCause();
        XQLException nextXQLException;
        if (throwable == null || throwable instanceof XQLException)
        {
            return (XQLException) throwable;
        }
        try
        {
            ResourceException resourceException = (ResourceException) throwable;
            nextXQLException = new XQLException(resourceException.getMessage(), resourceException.getErrorCode());
            nextXQLException.initCause(resourceException.getCause());
        } catch (ClassCastException e)
        {
            nextXQLException = null;
        }
        return nextXQLException;
    }
}
