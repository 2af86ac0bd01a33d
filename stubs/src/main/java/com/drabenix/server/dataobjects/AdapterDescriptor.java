// Stand-in for the server's adapter data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * An adapter: &lt;adapter-descriptor&gt; with name, description, data-source-factory,
 * data-source-data-object and collection-data-object.
 */
public class AdapterDescriptor {
    private String _name;
    private String _description;
    private String _dataSourceFactory;
    private String _dataSourceDataObject;
    private String _collectionDataObject;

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

    public String getDataSourceFactory() {
        return _dataSourceFactory;
    }

    public void setDataSourceFactory(String value) {
        _dataSourceFactory = value;
    }

    public String getDataSourceDataObject() {
        return _dataSourceDataObject;
    }

    public void setDataSourceDataObject(String value) {
        _dataSourceDataObject = value;
    }

    public String getCollectionDataObject() {
        return _collectionDataObject;
    }

    public void setCollectionDataObject(String value) {
        _collectionDataObject = value;
    }

    /**
     * Reads a adapter descriptor from XML.
     */
    public static AdapterDescriptor unmarshalAdapterDescriptor(Reader reader) throws MarshalException, ValidationException {
        return (AdapterDescriptor) Unmarshaller.unmarshal(AdapterDescriptor.class, reader);
    }
}
