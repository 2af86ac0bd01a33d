// Stands in for the XML IDE's host interface of a file served by a file-system plug-in.
package com.exln.stylus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StylusFile
{
    StylusFile[] listFiles();
    boolean isDirectory();
    boolean isReadOnly();
    void copyFromFile(String fileName) throws IOException;
    void copyToFile(String fileName) throws IOException;
    long getModifiedTime();
    InputStream getInputStream() throws IOException;
    OutputStream getOutputStream() throws IOException;
    void close();
    String getName();
    String getPath();
    long length();
    boolean isDots();
    boolean isHidden();
    boolean isLink();
}
