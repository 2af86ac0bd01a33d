/*
 * Thrown by ResultSet typed getters when a value can't be converted; built from a cause or a
 * message.
 */
package com.drabenix.tlapi.xql;

public class XQLInvalidTypeException extends XQLException
{
    public XQLInvalidTypeException(Throwable exception)
    {
        super(exception);
    }

    public XQLInvalidTypeException(String coercion)
    {
        super(coercion);
    }
}
