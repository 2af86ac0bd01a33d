// Stand-in for the server's backup day data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * The backup type of one day: &lt;monday type="0"/&gt;.
 */
public class DaySchedule {
    private int _type;

    public int getType() {
        return _type;
    }

    public void setType(int value) {
        _type = value;
    }
}
