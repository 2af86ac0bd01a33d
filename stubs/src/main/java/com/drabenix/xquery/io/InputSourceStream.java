// Stand-in for the product's query input source (outside library): a stream given directly or a file opened on demand.
package com.drabenix.xquery.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputSourceStream {
    private final InputStream m_stream;
    private final String m_fileName;

    public InputSourceStream(InputStream stream) {
        m_stream = stream;
        m_fileName = null;
    }

    public InputSourceStream(String fileName) {
        m_stream = null;
        m_fileName = fileName;
    }

    /** A missing file gives FileNotFoundException. */
    public InputStream getSourceStream() throws IOException {
        return (m_stream != null) ? m_stream : new FileInputStream(m_fileName);
    }
}
