package com.drabenix.tlapi.boa;

/**
 * NodeData of an SQL collection.
 *
 * @see NodeData
 */
public interface SQLNodeData extends NodeData {
    public String getSQLType();
    public String getColumnName();
}
