// Stand-in for the Castor descriptor of the ConfigurationSettings data object (outside library).
package com.drabenix.util.config.dataobject;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link ConfigurationSettings}: introspection, matching elements in any namespace.
 */
public class ConfigurationSettingsDescriptor extends DataObjectDescriptor {
    public ConfigurationSettingsDescriptor() {
        super(ConfigurationSettings.class, null, null);
    }
}
