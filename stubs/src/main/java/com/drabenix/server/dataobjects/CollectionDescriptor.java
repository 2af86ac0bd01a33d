// Stand-in for the server's collection data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A collection: &lt;collection-descriptor parent-database="..."&gt; with name, description, datasource, permissions,
 * node-definitions, validating-documents and storage-data. The storage data's class is given by xsi:type
 * (sql.SQLStorageData for SQL collections); without it the collection is native.
 */
public class CollectionDescriptor {
    private String _name;
    private String _parentDatabase;
    private String _description;
    private DatasourceName _datasource;
    private GrantList _permissions = new GrantList();
    private NodeDefinitions _nodeDefinitions;
    private ValidatingDocuments _validatingDocuments = new ValidatingDocuments();
    private StorageData _storageData;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public String getParentDatabase() {
        return _parentDatabase;
    }

    public void setParentDatabase(String value) {
        _parentDatabase = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }

    public DatasourceName getDatasource() {
        return _datasource;
    }

    public void setDatasource(DatasourceName value) {
        _datasource = value;
    }

    public GrantList getPermissions() {
        return _permissions;
    }

    public void setPermissions(GrantList value) {
        _permissions = value;
    }

    public NodeDefinitions getNodeDefinitions() {
        return _nodeDefinitions;
    }

    public void setNodeDefinitions(NodeDefinitions value) {
        _nodeDefinitions = value;
    }

    public ValidatingDocuments getValidatingDocuments() {
        return _validatingDocuments;
    }

    public void setValidatingDocuments(ValidatingDocuments value) {
        _validatingDocuments = value;
    }

    public StorageData getStorageData() {
        return _storageData;
    }

    public void setStorageData(StorageData value) {
        _storageData = value;
    }

    /**
     * Reads a collection descriptor from XML.
     */
    public static CollectionDescriptor unmarshalCollectionDescriptor(Reader reader) throws MarshalException, ValidationException {
        return (CollectionDescriptor) Unmarshaller.unmarshal(CollectionDescriptor.class, reader);
    }
}
