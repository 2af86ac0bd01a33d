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
     * Returns a new XQLException wrapping the cause when the cause is a ResourceException. Any
     * other cause gives null. A missing cause still gives a new XQLException, because casting null
     * succeeds.
     */
    public final XQLException getNextXQLException()
    {
        Throwable throwable = this.getCause();
        XQLException nextXQLException;
        try
        {
            ResourceException resourceException = (ResourceException) throwable;
            nextXQLException = new XQLException(resourceException);
        } catch (ClassCastException e)
        {
            nextXQLException = null;
        }
        return nextXQLException;
    }
}
