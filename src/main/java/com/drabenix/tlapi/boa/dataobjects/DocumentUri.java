package com.drabenix.tlapi.boa.dataobjects;

import java.util.Date;

/**
 * The locked document's URI (the text) and the time the lock was taken.
 */
public class DocumentUri {
    private Date _timeStamp;
    private String _content;

    public Date getTimeStamp() {
        return _timeStamp;
    }

    public void setTimeStamp(Date value) {
        _timeStamp = value;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String value) {
        _content = value;
    }
}
