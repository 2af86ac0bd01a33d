package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Transaction describes a transaction running on the server.
 *
 * @see BusinessObject
 */
public interface Transaction extends BusinessObject {
    public long getDuration();
    public String getSessionId();
    public String getStartTime();
    public String getStatus();
    public String getUserId();
    public void abort() throws BusinessObjectException;
}
