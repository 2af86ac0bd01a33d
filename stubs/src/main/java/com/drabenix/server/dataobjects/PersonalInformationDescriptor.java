// Stand-in for the Castor descriptor of the PersonalInformation data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link PersonalInformation}: introspection, matching elements in any namespace.
 */
public class PersonalInformationDescriptor extends DataObjectDescriptor {
    public PersonalInformationDescriptor() {
        super(PersonalInformation.class, null, null);
    }
}
