// Stand-in for the server's user data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * A user: &lt;user-descriptor&gt; with login, description, password, personal-information,
 * locked-by-administrator, default-database and group-membership.
 */
public class UserDescriptor {
    private String _login;
    private String _description;
    private Password _password;
    private PersonalInformation _personalInformation;
    private boolean _lockedByAdministrator;
    private String _defaultDatabase;
    private GroupMembership _groupMembership = new GroupMembership();

    public String getLogin() {
        return _login;
    }

    public void setLogin(String value) {
        _login = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }

    public Password getPassword() {
        return _password;
    }

    public void setPassword(Password value) {
        _password = value;
    }

    public PersonalInformation getPersonalInformation() {
        return _personalInformation;
    }

    public void setPersonalInformation(PersonalInformation value) {
        _personalInformation = value;
    }

    public boolean getLockedByAdministrator() {
        return _lockedByAdministrator;
    }

    public void setLockedByAdministrator(boolean value) {
        _lockedByAdministrator = value;
    }

    public String getDefaultDatabase() {
        return _defaultDatabase;
    }

    public void setDefaultDatabase(String value) {
        _defaultDatabase = value;
    }

    public GroupMembership getGroupMembership() {
        return _groupMembership;
    }

    public void setGroupMembership(GroupMembership value) {
        _groupMembership = value;
    }
}
