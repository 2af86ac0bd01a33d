package com.drabenix.tlapi.handler;

/** Told by Unmarshaller of the raw bytes it reads and where each node lies in them. */
public interface StreamListener {
    /** A new top-level node starts. */
    void onNext();

    /** Before the stream header is read. */
    void onStreamBegin();

    /** A window of length new bytes was read into stream from offset. */
    void onStreamAdvanced(byte[] stream, int offset, int length);

    /** The node's packet runs past the window edge; offset and length give its part in the old window. */
    void onNodeOnStreamEdge(long instanceId, int offset, int length);

    /** A node's packet was read: its id, its kind (1 element, 2 attribute, 3 text, 9 document, 16 typed value, ...), depth, offset and length. */
    void onStoreNode(long instanceId, int nodeType, int depth, int offset, int length);

    /** The input ended. */
    void onStreamEnd();
}
