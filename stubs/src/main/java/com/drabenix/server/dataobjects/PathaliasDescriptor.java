// Stand-in for the server's path alias data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A path alias: &lt;pathalias-descriptor&gt; with name, path and description.
 */
public class PathaliasDescriptor {
    private String _name;
    private String _path;
    private String _description;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public String getPath() {
        return _path;
    }

    public void setPath(String value) {
        _path = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }

    /**
     * Reads a path alias descriptor from XML.
     */
    public static PathaliasDescriptor unmarshalPathaliasDescriptor(Reader reader) throws MarshalException, ValidationException {
        return (PathaliasDescriptor) Unmarshaller.unmarshal(PathaliasDescriptor.class, reader);
    }
}
