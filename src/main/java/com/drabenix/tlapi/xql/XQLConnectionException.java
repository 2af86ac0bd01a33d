/*
 * XQLException subtype for connection failures, built from a wrapped exception.
 */
package com.drabenix.tlapi.xql;

public class XQLConnectionException extends XQLException
{
    public XQLConnectionException(Exception exception)
    {
        super(exception);
    }
}
