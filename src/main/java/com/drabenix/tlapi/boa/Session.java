/*
 * Declares a session business object. It names the user it belongs to, begins, commits and rolls
 * back a transaction, and ends the session. It also reports three timing values as longs: start
 * time, idle time and last activity time.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Session provides access to transaction related functions.
 *
 * @see BusinessObject
 */
public interface Session extends BusinessObject {
    public String getUserId() throws BusinessObjectException;
    public void beginTransaction() throws BusinessObjectException;
    public void commitTransaction() throws BusinessObjectException;
    public void rollbackTransaction() throws BusinessObjectException;
    public void terminateSession() throws BusinessObjectException;
    public long getStartTime() throws BusinessObjectException;
    public long getIdleTime() throws BusinessObjectException;
    public long getLastActivityTime() throws BusinessObjectException;
}
