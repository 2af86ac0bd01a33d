// Stand-in for the server's index status data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.tlx;

/**
 * The state of a node's index, as a number.
 */
public class IndexStatus {
    private int _type;

    public int getType() {
        return _type;
    }

    public void setType(int value) {
        _type = value;
    }
}
