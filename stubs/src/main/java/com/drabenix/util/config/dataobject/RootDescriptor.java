// Stand-in for the Castor descriptor of the Root data object (outside library).
package com.drabenix.util.config.dataobject;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link Root}: introspection, matching elements in any namespace.
 */
public class RootDescriptor extends DataObjectDescriptor {
    public RootDescriptor() {
        super(Root.class, null, null);
    }
}
