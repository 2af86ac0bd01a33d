// Stand-in for the server's database data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A database: &lt;database-descriptor&gt; with name, description and permissions.
 */
public class DatabaseDescriptor {
    private String _name;
    private String _description;
    private GrantList _permissions = new GrantList();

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

    public GrantList getPermissions() {
        return _permissions;
    }

    public void setPermissions(GrantList value) {
        _permissions = value;
    }

    /**
     * Reads a database descriptor from XML.
     */
    public static DatabaseDescriptor unmarshalDatabaseDescriptor(Reader reader) throws MarshalException, ValidationException {
        return (DatabaseDescriptor) Unmarshaller.unmarshal(DatabaseDescriptor.class, reader);
    }
}
