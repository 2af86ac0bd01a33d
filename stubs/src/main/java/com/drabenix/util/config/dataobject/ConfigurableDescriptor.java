// Stand-in for the Castor descriptor of the Configurable data object (outside library).
package com.drabenix.util.config.dataobject;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link Configurable}: introspection, matching elements in any namespace.
 */
public class ConfigurableDescriptor extends DataObjectDescriptor {
    public ConfigurableDescriptor() {
        super(Configurable.class, null, null);
    }
}
