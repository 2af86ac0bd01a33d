/*
 * Thrown by ResultSet accessors for a disallowed operation; built from a cause or a message.
 */
package com.drabenix.tlapi.xql;

public class XQLInvalidOperationException extends XQLException
{
    public XQLInvalidOperationException(Throwable exception)
    {
        super(exception);
    }

    public XQLInvalidOperationException(String coercion)
    {
        super(coercion);
    }
}
