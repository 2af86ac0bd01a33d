/*
 * Stores one transaction's xid, user, status, start time, duration and session id as plain fields
 * with no checks. Unlike the descriptor classes beside it, it extends nothing and only carries
 * data; TransactionDescriptorDescriptor describes it.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * One transaction: xid, user, status, start time, duration and session id.
 */
public class TransactionDescriptor {
    private String _xid;
    private String _user;
    private String _status;
    /**
     * Kept as an unparsed string.
     */
    private String _startTime;
    /**
     * The only numeric field; it is 0 until set.
     */
    private long _duration;
    private String _sessionId;

    public String getXid() {
        return _xid;
    }

    public void setXid(String value) {
        _xid = value;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String value) {
        _user = value;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String value) {
        _status = value;
    }

    public String getStartTime() {
        return _startTime;
    }

    public void setStartTime(String value) {
        _startTime = value;
    }

    public long getDuration() {
        return _duration;
    }

    public void setDuration(long value) {
        _duration = value;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String value) {
        _sessionId = value;
    }
}
