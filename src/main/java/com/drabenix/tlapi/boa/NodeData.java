/*
 * Declares one node of a collection's structure tree, linked down to its children and up to its
 * parent, with name, type and schema type.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.util.TypedArrayList;

/**
 * NodeData describes one node of a collection's structure.
 */
public interface NodeData {
    public String getId();
    public TypedArrayList getNodeChildren();
    public int getNumber();
    public String getNamespaceURI();
    public String getNodeType();
    public String getLocalName();
    public NodeData getParentNode();
    public String getSchemaType();
    public String getSchemaTypeNamespaceURI();
}
