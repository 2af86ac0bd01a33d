package com.drabenix.tlapi.boa.dataobjects;

/**
 * One line of a query: &lt;line number="1"&gt;text&lt;/line&gt;; numbers start at 1.
 */
public class Line {
    private int _number;
    private String _value;

    public int getNumber() {
        return _number;
    }

    public void setNumber(int value) {
        _number = value;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }
}
