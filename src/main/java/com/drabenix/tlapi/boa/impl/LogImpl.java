package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.ContentHandler;

/**
 * Implementation of a TLApi business object: Log. It is built over the configuration
 * whose id names the log ("logmanager.loggers.&lt;name&gt;").
 */
public final class LogImpl extends AbstractImpl implements Log {

    /** Name of the configuration property listing the appenders, separated by commas or spaces. */
    static final String APPENDERS_PROPERTY = "appenders";

    private final Configuration m_configuration;

    private final TypedArrayList m_appenders = new TypedArrayList(Configuration.class);

    LogImpl(String configurationID, DataManager dataManager, Configuration configuration) {
        super(configurationID, dataManager);
        m_configuration = configuration;
    }

    /**
     * A log has no data object of its own; its configuration holds its settings.
     */
    public final void setDataObject(Object obj) {
    }

    /**
     * The names given by the "appenders" property of the log's configuration.
     */
    final String[] getAppenderNames() {
        final Properties properties = m_configuration.getProperties();
        final String names = (properties == null) ? null : properties.getProperty(APPENDERS_PROPERTY);
        if (names == null) {
            return new String[0];
        }
        final StringTokenizer st = new StringTokenizer(names, ", ");
        final String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = st.nextToken();
        }
        return result;
    }

    /**
     * A null configuration (an appender named but not configured) is skipped.
     */
    final void addAppenderConfiguration(Configuration configuration) {
        if (configuration != null) {
            m_appenders.add(configuration);
        }
    }

    public final InputStream getLog(Calendar date) throws BusinessObjectException {
        return getDataManager().getLog(this, date, (OutputSequence) null);
    }

    public final void getLog(Calendar date, OutputSequence output) throws BusinessObjectException {
        getDataManager().getLog(this, date, output);
    }

    public final void getLog(Calendar date, ContentHandler handler) throws BusinessObjectException {
        getDataManager().getLog(this, date, handler);
    }

    public final void clear() throws BusinessObjectException {
        getDataManager().clearLog(this);
    }

    public final TypedArrayList getAppenderConfigurations() {
        return m_appenders;
    }

    /**
     * Saves the log's configuration.
     */
    public final void update() throws BusinessObjectException {
        m_configuration.update();
    }

    public final void delete() {
        throw new UnsupportedOperationException("Error: This functionality is currently not supported.");
    }
}
