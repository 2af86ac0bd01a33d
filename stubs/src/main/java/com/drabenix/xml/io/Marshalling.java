// Stand-in for the product's marshalling constants (outside library): the head of every binary result stream.
package com.drabenix.xml.io;

public final class Marshalling {
    /** The 10 bytes that open a result stream, before its version 0.1.0.0. */
    public static final byte[] PROTOCOL_HEADER = { 'X', 'Q', 'L', 'R', 'E', 'S', 'U', 'L', 'T', 'S' };

    private Marshalling() {
    }
}
