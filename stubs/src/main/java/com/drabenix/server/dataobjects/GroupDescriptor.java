// Stand-in for the server's group data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * A group: &lt;group-descriptor&gt; with name and description.
 */
public class GroupDescriptor {
    private String _name;
    private String _description;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }
}
