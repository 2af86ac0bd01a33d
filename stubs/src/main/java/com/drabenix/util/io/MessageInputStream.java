// Stand-in for the product's message stream (outside library): a result stream that can be asked whether bytes wait.
package com.drabenix.util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MessageInputStream extends ByteArrayInputStream {
    public MessageInputStream(byte[] message) {
        super(message);
    }

    /** Whether unread bytes wait; an error that the message carries would surface here as an IOException. */
    public boolean isByteAvailable() throws IOException {
        return available() > 0;
    }
}
