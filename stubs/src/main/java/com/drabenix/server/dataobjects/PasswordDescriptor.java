// Stand-in for the Castor descriptor of the server's user password data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link Password}: introspection, matching elements in any namespace, with the property content bound to the element's text.
 */
public class PasswordDescriptor extends DataObjectDescriptor {
    public PasswordDescriptor() {
        super(Password.class, "content", null);
    }
}
