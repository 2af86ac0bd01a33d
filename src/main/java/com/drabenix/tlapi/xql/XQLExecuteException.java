/*
 * XQLException subtype for execution failures, built from a wrapped exception.
 */
package com.drabenix.tlapi.xql;

public class XQLExecuteException
    extends XQLException
{
    public XQLExecuteException(Exception exception)
    {
        super(exception);
    }
}
