package com.drabenix.tlapi.boa;

import java.util.Properties;

/**
 * Configuration holds the properties of one configurable instance of the server.
 *
 * @see BusinessObject
 */
public interface Configuration extends BusinessObject {
    public Properties getProperties();
    public void setProperties(Properties properties);
}
