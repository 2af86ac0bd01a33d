/*
 * Holds one session's id, its user id text and three time values, all kept as raw strings. Nothing
 * is parsed or validated, so callers convert the ISO-8601 times and the idle number themselves.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * One session: &lt;session id="..." start-time="..." last-activity-time="..." idle-time="..."&gt;user id&lt;/session&gt;;
 * the times are ISO-8601 date-times, the idle time a number.
 */
public class Session {
    private String _id;
    private String _startTime;
    private String _lastActivityTime;
    /**
     * A string, not a number; an empty or non-numeric value is stored unchanged.
     */
    private String _idleTime;
    /**
     * The element's text, which is the session's user id.
     */
    private String _content;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }

    public String getStartTime() {
        return _startTime;
    }

    public void setStartTime(String value) {
        _startTime = value;
    }

    public String getLastActivityTime() {
        return _lastActivityTime;
    }

    public void setLastActivityTime(String value) {
        _lastActivityTime = value;
    }

    public String getIdleTime() {
        return _idleTime;
    }

    public void setIdleTime(String value) {
        _idleTime = value;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String value) {
        _content = value;
    }
}
