/*
 * Thrown by ResultSet stream getters for a bad encoding; wraps a cause or an encoding name.
 */
package com.drabenix.tlapi.xql;

public class XQLInvalidEncodingException extends XQLException
{
    public XQLInvalidEncodingException(Throwable exception)
    {
        super(exception);
    }

    public XQLInvalidEncodingException(String encoding)
    {
        super(encoding);
    }
}
