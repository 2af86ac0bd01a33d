// Stand-in for the product's persistent-storage library (pcs.io): an IO adapter that keeps a few KB in memory and pages the rest to a temporary file.
package com.drabenix.pcs.io.impl;

import com.drabenix.pcs.io.IOAdapter;
import com.drabenix.pcs.io.IOAdapterContext;
import com.drabenix.pcs.io.IOAdapterException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Cleaner;

/**
 * All contents share one address space: the first bytes live in memory, the rest in a temporary file
 * made on first need, grown by whole pages and deleted once the adapter is dropped (or at exit).
 * A key names a content by its start and length; only the content written last can grow.
 */
public final class PagedFileIOAdapterImpl implements IOAdapter {

    /** The settings of a paged-file adapter: memory kept per adapter (KB) and the file's page size. */
    public static final class PagedFileContext implements IOAdapterContext {
        private final int m_kilobytesInMemory;
        private final int m_pageSize;

        public PagedFileContext(int kilobytesInMemory, int pageSize) {
            m_kilobytesInMemory = kilobytesInMemory;
            m_pageSize = pageSize;
        }
    }

    private static final class Content {
        final long m_start;
        long m_length;

        Content(long start) {
            m_start = start;
        }
    }

    /** Closes and deletes an adapter's file once the adapter is no longer used. */
    private static final Cleaner CLEANER = Cleaner.create();

    private final String m_name;
    private final byte[] m_memory;
    private final int m_pageSize;
    private RandomAccessFile m_file;
    private long m_end;

    public PagedFileIOAdapterImpl(String name, IOAdapterContext context) {
        PagedFileContext c = (PagedFileContext) context;
        m_name = name;
        m_memory = new byte[c.m_kilobytesInMemory * 1024];
        m_pageSize = c.m_pageSize;
    }

    public synchronized Object write(byte[] b, int off, int len) throws IOAdapterException, IOException {
        Content content = new Content(m_end);
        return append(content, b, off, len);
    }

    public synchronized Object append(Object key, byte[] b, int off, int len) throws IOAdapterException, IOException {
        Content content = content(key);
        if (content.m_start + content.m_length != m_end) {
            throw new IOAdapterException(m_name + ": only the content written last can grow.");
        }
        int inMemory = (int) Math.max(0, Math.min(len, m_memory.length - m_end));
        System.arraycopy(b, off, m_memory, (int) Math.min(m_end, m_memory.length), inMemory);
        if (inMemory < len) {
            long need = m_end + len - m_memory.length;
            if (file().length() < need) {
                file().setLength((need + m_pageSize - 1) / m_pageSize * m_pageSize);
            }
            file().seek(m_end + inMemory - m_memory.length);
            file().write(b, off + inMemory, len - inMemory);
        }
        m_end += len;
        content.m_length += len;
        return content;
    }

    public synchronized int read(Object key, long offset, byte[] dst, int dstOff, int len) throws IOAdapterException, IOException {
        Content content = content(key);
        int count = (int) Math.max(0, Math.min(len, content.m_length - offset));
        long from = content.m_start + offset;
        int inMemory = (int) Math.max(0, Math.min(count, m_memory.length - from));
        System.arraycopy(m_memory, (int) Math.min(from, m_memory.length), dst, dstOff, inMemory);
        if (inMemory < count) {
            file().seek(from + inMemory - m_memory.length);
            file().readFully(dst, dstOff + inMemory, count - inMemory);
        }
        return count;
    }

    private Content content(Object key) throws IOAdapterException {
        if (!(key instanceof Content)) {
            throw new IOAdapterException(m_name + ": unknown content key " + key);
        }
        return (Content) key;
    }

    private RandomAccessFile file() throws IOException {
        if (m_file == null) {
            File f = File.createTempFile("pcs-" + m_name + "-", ".pages");
            f.deleteOnExit();
            RandomAccessFile file = new RandomAccessFile(f, "rw");
            CLEANER.register(this, () -> {
                try {
                    file.close();
                } catch (IOException e) {
                    // deleted at exit then
                }
                f.delete();
            });
            m_file = file;
        }
        return m_file;
    }
}
