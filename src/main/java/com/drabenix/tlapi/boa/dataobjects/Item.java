package com.drabenix.tlapi.boa.dataobjects;

/**
 * One id of an id list.
 */
public class Item {
    private String _id;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }
}
