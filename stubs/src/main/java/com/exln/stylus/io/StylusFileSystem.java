// Stands in for the XML IDE's host interface of a file-system plug-in.
package com.exln.stylus.io;

public interface StylusFileSystem
{
    boolean connectServer(String bindString);
    boolean disconnectServer();
    String getServerName();
    boolean matchesScheme(String scheme);
    boolean exists(String path);
    boolean isDirectory(String path);
    boolean isAbsolute(String path);
    boolean isPathValid(String path);
    StylusFile[] listRoots();
    String getScheme();
    boolean supportServer();
    boolean canChangeServers();
    boolean canCreateDirectories();
    boolean supportsDirectories();
    int getVersion();
    String getSeparator();
    String getName();
    String getFileClassName();
    void setCurrentDirectory(String path);
    String getCurrentDirectory();
    boolean mkdir(String path);
    boolean renameTo(String oldPath, String newPath);
    void buildDirectoryStructure(String path);
    String resolveShortcuts(String path);
    String getURLForPathName(String path);
}
