// Stand-in for the server's user information data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * A user's personal information: the user's full name.
 */
public class PersonalInformation {
    private String _name;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }
}
