// Stand-in for the product's configuration properties (outside library): one instance's properties and its root.configurable.instance id.
package com.drabenix.util.config;

import java.util.Properties;

public class ConfigurationProperties extends Properties {
    private final String m_compositeId;

    public ConfigurationProperties(String compositeId) {
        m_compositeId = compositeId;
    }

    /** root.configurable.instance, for example "logmanager.loggers.auditlog". */
    public String getCompositeId() {
        return m_compositeId;
    }
}
