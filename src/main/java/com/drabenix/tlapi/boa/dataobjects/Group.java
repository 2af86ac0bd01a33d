package com.drabenix.tlapi.boa.dataobjects;

/**
 * One group of a group list.
 */
public class Group {
    private String _id;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }
}
