/*
 * Authentication failure declared by Connection logon and logoff; wraps an exception.
 */
package com.drabenix.tlapi.xql;

public class XQLAuthenticationException extends XQLException
{
    public XQLAuthenticationException(Exception exception)
    {
        super(exception);
    }
}
