package com.drabenix.tlapi.boa;

/**
 * A DataSource that uses neither Native DataSource nor
 * SQL DataSource access methods.
 * MiscDataSource is a DataSource subclass.
 *
 */
public interface MiscDataSource extends DataSource {
    /**
     * Builds the configuration of this <code>DataSource</code>.
     *
     * @return the data source configuration
     */
    public String buildDataSourceConfiguration();
}
