/*
 * Wraps a document's content stream to record whether any read has started and whether the
 * underlying stream is an in-memory byte array. DocumentImpl uses these two facts to allow a
 * single parse and to detect empty content cheaply. Closing also closes an optional XQL Statement
 * tied to the data, but only on the first close.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

final class DocumentInputStream extends InputStream {
    private final InputStream m_inputStream;
    private final Statement m_statement;
    private final boolean m_hasByteArrayInputStream;
    private boolean m_isClosed;
    private boolean m_hasReadStarted;
    public DocumentInputStream(final InputStream inputStream, final Statement statement) {
        m_inputStream = inputStream;
        m_statement = statement;
        // Decided once here: only a ByteArrayInputStream reports a reliable remaining count
        // through available().
        m_hasByteArrayInputStream = inputStream instanceof ByteArrayInputStream;
    }    
    public DocumentInputStream(final InputStream inputStream) {
        m_inputStream = inputStream;
        m_statement = null;
        m_hasByteArrayInputStream = inputStream instanceof ByteArrayInputStream;
    }
    public final int read() throws IOException {
        // Set before delegating, so even a read that fails or returns -1 marks the stream as no
        // longer intact.
        m_hasReadStarted = true;
        return m_inputStream.read();
    }
    
    public final int read(final byte[] bytes) throws IOException {
        m_hasReadStarted = true;
       // Delegates to the three-argument read, with the last argument passed on as a length.
       return read(bytes,0,bytes.length);
    }
    
    public final int read(final byte[] bytes, final int start, final int end) throws IOException {
        m_hasReadStarted = true;
        return m_inputStream.read(bytes,start,end);
    }
    public final void close() throws IOException {
        // The flag is set before closing the statement, so a statement close that throws is not
        // retried on a later close call.
        if (!m_isClosed) {
            m_isClosed = true;
            try {
                if (m_statement != null)
                    m_statement.close();
            } catch (XQLException e) {
                // XQLException is converted to IOException with the original kept as cause, to
                // satisfy the InputStream close signature.
                IOException ex = new IOException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }
        m_inputStream.close();
    }
    
    /**
     * Not counted as reading, so isEmpty can check the size without spoiling isIntact.
     */
    public final int available() throws IOException {
        return m_inputStream.available();
    }
    
    final boolean isIntact() {
        // Inherited skip works by calling read, so skipping also marks the stream as not intact.
        return !m_hasReadStarted;
    }
    
    final boolean hasByteArrayInputStream() {
        return m_hasByteArrayInputStream;
    }
}
