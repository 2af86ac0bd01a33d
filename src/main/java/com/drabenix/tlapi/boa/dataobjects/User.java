package com.drabenix.tlapi.boa.dataobjects;

/**
 * One user of a user list.
 */
public class User {
    private String _id;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }
}
