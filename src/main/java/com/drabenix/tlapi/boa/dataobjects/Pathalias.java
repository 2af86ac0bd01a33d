package com.drabenix.tlapi.boa.dataobjects;

/**
 * One path alias of a path alias list.
 */
public class Pathalias {
    private String _id;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }
}
