// Stand-in for the Castor descriptor of the Instance data object (outside library).
package com.drabenix.util.config.dataobject;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link Instance}: introspection, matching elements in any namespace.
 */
public class InstanceDescriptor extends DataObjectDescriptor {
    public InstanceDescriptor() {
        super(Instance.class, null, null);
    }
}
