// Stand-in for the server's data source data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A data source: &lt;datasource-descriptor&gt; with name, description, instance-data and dependent-collections.
 * The instance data's class is given by xsi:type (tlx.TLXDatasourceInstanceData for native, sql.SQLDatasourceInstanceData for SQL);
 * without xsi:type it is a plain InstanceData (another kind of data source).
 */
public class DatasourceDescriptor {
    private String _name;
    private String _description;
    private InstanceData _instanceData;
    private DependentCollections _dependentCollections = new DependentCollections();

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }

    public InstanceData getInstanceData() {
        return _instanceData;
    }

    public void setInstanceData(InstanceData value) {
        _instanceData = value;
    }

    public DependentCollections getDependentCollections() {
        return _dependentCollections;
    }

    public void setDependentCollections(DependentCollections value) {
        _dependentCollections = value;
    }

    /**
     * Reads a data source descriptor from XML.
     */
    public static DatasourceDescriptor unmarshalDatasourceDescriptor(Reader reader) throws MarshalException, ValidationException {
        return (DatasourceDescriptor) Unmarshaller.unmarshal(DatasourceDescriptor.class, reader);
    }
}
