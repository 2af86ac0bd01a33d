// Stand-in for the product's configuration parser (outside library): reads a marshalled Root into one ConfigurationProperties per instance.
package com.drabenix.util.config;

import com.drabenix.util.config.dataobject.Configurable;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;
import com.drabenix.util.config.dataobject.Root;

import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

public class ConfigurationParser {
    private final Root m_root;

    public ConfigurationParser(InputSource source) throws ConfigurationParserException {
        try {
            m_root = (Root) Unmarshaller.unmarshal(Root.class, source);
        } catch (Exception e) {
            throw new ConfigurationParserException(e);
        }
    }

    /** The instances in document order, each holding its properties' names and values. */
    public List getListOfConfigurationProperties() {
        List list = new ArrayList();
        Configurable[] configurables = m_root.getConfigurable();
        for (int i = 0; i < configurables.length; i++) {
            Instance[] instances = configurables[i].getInstance();
            for (int j = 0; j < instances.length; j++) {
                ConfigurationProperties properties = new ConfigurationProperties(
                        m_root.getId() + "." + configurables[i].getId() + "." + instances[j].getId());
                Property[] props = instances[j].getProperty();
                for (int k = 0; k < props.length; k++) {
                    if (props[k].getName() != null && props[k].getValue() != null) {
                        properties.setProperty(props[k].getName(), props[k].getValue());
                    }
                }
                list.add(properties);
            }
        }
        return list;
    }
}
