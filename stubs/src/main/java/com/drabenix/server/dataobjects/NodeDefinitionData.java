// Stand-in for the server's node definition data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * One node of a collection's structure; parent-node is -1 for a root. The storage annotation's class is given
 * by xsi:type (tlx.TLXNodeStorageAnnotation or sql.SQLNodeStorageAnnotation).
 */
public class NodeDefinitionData {
    private int _number;
    private int _parentNode;
    private String _namespaceUri;
    private String _nodeType;
    private String _localName;
    private String _schemaType;
    private NodeStorageAnnotation _storageAnnotation;

    public int getNumber() {
        return _number;
    }

    public void setNumber(int value) {
        _number = value;
    }

    public int getParentNode() {
        return _parentNode;
    }

    public void setParentNode(int value) {
        _parentNode = value;
    }

    public String getNamespaceUri() {
        return _namespaceUri;
    }

    public void setNamespaceUri(String value) {
        _namespaceUri = value;
    }

    public String getNodeType() {
        return _nodeType;
    }

    public void setNodeType(String value) {
        _nodeType = value;
    }

    public String getLocalName() {
        return _localName;
    }

    public void setLocalName(String value) {
        _localName = value;
    }

    public String getSchemaType() {
        return _schemaType;
    }

    public void setSchemaType(String value) {
        _schemaType = value;
    }

    public NodeStorageAnnotation getStorageAnnotation() {
        return _storageAnnotation;
    }

    public void setStorageAnnotation(NodeStorageAnnotation value) {
        _storageAnnotation = value;
    }
}
