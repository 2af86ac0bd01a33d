// Stand-in for the product's query input source (outside library): a stream given directly.
package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

public class InputSourceStream {
    private final InputStream m_stream;

    public InputSourceStream(InputStream stream) {
        m_stream = stream;
    }

    public InputStream getSourceStream() throws IOException {
        return m_stream;
    }
}
