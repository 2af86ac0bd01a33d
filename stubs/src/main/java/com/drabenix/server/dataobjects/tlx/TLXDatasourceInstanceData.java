// Stand-in for the server's native data source instance data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.dataobjects.InstanceData;

/**
 * The configuration of a native data source: database-location (admin://path-aliases/&lt;id&gt;) and compression.
 */
public class TLXDatasourceInstanceData extends InstanceData {
    private String _databaseLocation;

    public String getDatabaseLocation() {
        return _databaseLocation;
    }

    public void setDatabaseLocation(String value) {
        _databaseLocation = value;
    }

    private int _compression;
    private boolean _hasCompression;

    public int getCompression() {
        return _compression;
    }

    public void setCompression(int value) {
        _compression = value;
        _hasCompression = true;
    }

    /** True once a compression value has been set. */
    public boolean hasCompression() {
        return _hasCompression;
    }
}
