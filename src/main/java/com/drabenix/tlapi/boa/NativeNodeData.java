package com.drabenix.tlapi.boa;

/**
 * NodeData of a native collection.
 *
 * @see NodeData
 */
public interface NativeNodeData extends NodeData {
    public boolean isIndexed();
    public String getIndexType();
    public String getWordListId();
    public int getIndexStatus();
}
