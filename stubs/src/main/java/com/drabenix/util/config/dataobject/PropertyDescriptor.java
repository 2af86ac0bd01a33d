// Stand-in for the Castor descriptor of the Property data object (outside library).
package com.drabenix.util.config.dataobject;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link Property}: introspection, matching elements in any namespace.
 */
public class PropertyDescriptor extends DataObjectDescriptor {
    public PropertyDescriptor() {
        super(Property.class, null, null);
    }
}
