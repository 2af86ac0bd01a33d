package com.drabenix.tlapi;

import com.drabenix.xml.io.OutputSequence;

/**
 * An output sequence that is told the client's node id before each node is stored, so that it can
 * tie what follows to that node.
 */
public interface AnnotatedOutputSequence extends OutputSequence {
    /** Called with the node's instance id before the store call of that node. */
    void nextNodeId(long instanceId);
}
