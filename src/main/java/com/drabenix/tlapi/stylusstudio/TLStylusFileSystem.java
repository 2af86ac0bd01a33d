package com.drabenix.tlapi.stylusstudio;

import com.exln.stylus.io.StylusFile;
import com.exln.stylus.io.StylusFileSystem;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLExecuteException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implementation of the <code>StylusFileSystem</code> Interface for Stylus Studio
 * accessing files in TigerLogic databases.
 *
 */
public final class TLStylusFileSystem implements StylusFileSystem
{
    /**
     * Name of the system property that switches on tracing; it is read once in the static
     * initializer.
     */
    final static String STYLUS_DEBUG = "TLStylusFileSystem.debug";
    final static String SEPARATOR = "/";
    final static String SCHEME = "tig";
    final static String PREFIX = SCHEME + "://";

    /**
     * Set once at class load; true only when the property is present and Boolean.valueOf accepts
     * it as true, so any other text leaves tracing off.
     */
    static boolean DEBUG;
    /**
     * Most recent bind string, shared by all instances; getConnection falls back to it when given
     * a null or empty bind string, and it is overwritten on each connection-string build, even
     * before the connection succeeds.
     */
    static String lastBindString;
    /**
     * Open connections keyed by exact bind string and shared by all instances; entries are added
     * only after a successful connect and removed on disconnect, or on a failed query before
     * reconnecting.
     */
    static HashMap connections;
    /**
     * Opened lazily by fileWrite and kept open for later appends.
     */
    static FileWriter fileWriter;
    static
    {
        final String debug = System.getProperties().getProperty(STYLUS_DEBUG);
        TLStylusFileSystem.DEBUG = debug != null && Boolean.valueOf(debug).booleanValue();
        TLStylusFileSystem.lastBindString = null;
        TLStylusFileSystem.connections = new HashMap();
        TLStylusFileSystem.fileWriter = null;
    }


    /**
     * Bind string of this instance, set by connectServer; while it is null, getServerName reports
     * lastBindString instead.
     */
    private String m_bindString;
    /**
     * Working directory for relative paths; empty means none, as checked by haveCurrentDirectory.
     */
    private String m_currentDirectory;

    private final static String CLASS_NAME = TLStylusFileSystem.class.getName();
    private final static String FILE_CLASS_NAME = TLStylusFile.class.getName();
    /**
     * Prefix of every non-null connection string built in connectionStringFromBindString.
     */
    private final static String CONNECT_PROLOG = "xql:rdtaxql:";
    /**
     * XQuery returning the names of all databases except the one named admin, one string per
     * result item.
     */
    private final static String LIST_DATABASES = "tig:list-databases()//tig:name/string()[. != 'admin']";

    private final static StylusFile[] EMPTY_FILES = new StylusFile[] {};

    private final static char SEPARATOR_CHAR = SEPARATOR.charAt(0);
    /**
     * Total number of attempts execute makes, counting the first, before it throws the last
     * connection or execution error.
     */
    private final static int RETRIES = 3;

    //
    // Constructs a TLStylusFileSystem.
    //
    public TLStylusFileSystem()
    {
        if (TLStylusFileSystem.DEBUG)
            trace("<init>", "Entry/Exit");
        // Starts with no working directory; the bind string stays null until connectServer is
        // called.
        m_currentDirectory = "";
    }

    // Return the connection associated with the given bind string.
    // If a connection to the server does not exist for this bind string,
    // create a new one.
    //
    static Connection getConnection(String bindString)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("getConnection", "bindString == \"" + bindString + '\"');
        // Null or empty falls back to the last bind string used; a bind string without '@' has no
        // user part and is refused with SecurityException before any lookup.
        if (bindString == null || bindString.length() == 0)
            bindString = lastBindString;
        if (bindString == null || bindString.indexOf('@') == -1)
            throw new SecurityException();

        // A cached connection is reused directly; one that has gone stale is replaced by the retry
        // loop in execute.
        Connection connection = (Connection) connections.get(bindString);
        if (connection == null)
        {
            // Also overwrites lastBindString. Null comes back when the part before '@' is empty,
            // and then no connection is attempted and null is returned.
            final String connectionString = TLStylusFileSystem.connectionStringFromBindString(bindString);
            if (TLStylusFileSystem.DEBUG)
                trace("getConnection",  "connectionString == \"" + connectionString + '\"');
            if (connectionString != null)
                try
                {
                    // Only the text before the first '@' is searched for ':', so a colon in the
                    // server part is never taken as the password separator. For bob:pw@host,
                    // atIndex is 6 and colonIndex 3, giving user bob and password pw; for bob@host
                    // the user is bob and the password is empty.
                    int atIndex = bindString.indexOf('@'), colonIndex = bindString.substring(0, atIndex).indexOf(':');
                    final String password;
                    if (colonIndex == -1)
                    {
                        colonIndex = atIndex;
                        password = "";
                    }
                    else
                        password = bindString.substring(colonIndex+1, atIndex);
                    final String user = bindString.substring(0, colonIndex);
                    connection = DataSourceFactory.getDataSource(connectionString, null).getConnection(user, password);
                    if (TLStylusFileSystem.DEBUG)
                    {
                        final String sessionID = connection.getSessionID();
                        trace("getConnection", "sessionID == \"" + sessionID + '\"');
                    }
                }
                catch (final XQLAuthenticationException xqlAE)
                {
                    // A rejected login surfaces as SecurityException rather than null, so callers
                    // can tell bad credentials apart from an unreachable server.
                    throw new SecurityException();
                }
                catch (final XQLException xqlE)
                {
                    // Any other failure leaves connection null, which the method returns; the
                    // error is printed only when tracing.
                    if (TLStylusFileSystem.DEBUG)
                        xqlE.printStackTrace();
                }
                finally
                {
                    // Caches only a successful connection and makes its bind string the new
                    // fallback; after a failure nothing is stored, so the next call tries again.
                    if (connection != null)
                    {
                        lastBindString = bindString;
                        connections.put(TLStylusFileSystem.lastBindString, connection);
                    }
                }
        }
        return connection;
    }

    //
    // Executes an XQuery statement using the <code>bindString</code> for a
    // connection.
    //
    public static StatementResult execute(String bindString, String xQuery, InputStream libraryModule)
        throws XQLException
    {
        // Read-only query; the caller owns the returned result and must release it.
        return execute(false, bindString, xQuery, libraryModule);
    }

    //
    // Executes an XQuery statement using the <code>bindString</code> for a
    // connection.
    //
    public static void executeUpdate(String bindString, String xQuery, InputStream libraryModule)
        throws XQLException
    {
        // The statement is closed right away because an update returns nothing to read.
        final StatementResult statementResult = execute(true, bindString, xQuery, libraryModule);
        TLStylusFileSystem.cleanupQuery(statementResult);
    }

    //
    // Executes an XQuery statement using the <code>bindString</code> for a
    // connection.
    //
    public static StatementResult execute(boolean update, String bindString, String xQuery, InputStream libraryModule)
        throws XQLException
    {
        // May throw SecurityException for a missing or rejected login; a null connection skips the
        // loop and yields a StatementResult holding two nulls.
        Connection connection = getConnection(bindString);
        Statement statement = null;
        ResultSet resultSet = null;

        // Executes a query against the database.
        // libraryModule is optional, use null if not needed.
        //
        if (connection != null)
        {
            boolean success = false;
            int retries = 0;
            XQLException exception = null;

            // The loop ends on success, after RETRIES attempts, or when reconnecting produced no
            // connection; in the last two cases the most recent exception is thrown below.
            while (!success && retries < RETRIES && connection != null)
            {
                try
                {
                    statement = connection.createStatement();
                    // Updates produce no result set, so resultSet stays null and only the
                    // statement is returned for later closing.
                    if (update)
                        if (libraryModule == null)
                            statement.executeUpdate(xQuery);
                        else
                            statement.executeUpdate(xQuery, libraryModule);
                    else
                        resultSet = libraryModule == null ? statement.execute(xQuery) : statement.execute(xQuery, libraryModule);
                    success = true;
                }
                catch (final XQLException xqlE)
                {
                    // The failed statement is closed before any retry, so each attempt leaves
                    // behind only its own statement.
                    TLStylusFileSystem.cleanupQuery(statement, resultSet);
                    // Only connection and execution errors are retried; any other XQLException is
                    // rethrown at once after cleanup.
                    if (xqlE instanceof XQLConnectionException || xqlE instanceof XQLExecuteException)
                    {
                        retries++;
                        exception = xqlE;
                        // The cached entry is removed first so that the getConnection call below
                        // builds a fresh connection instead of returning the broken one.
                        connections.remove(bindString);
                        try
                        {
                            connection.logoff();
                            connection.close();
                        }
                        catch (final XQLException xqlEE)
                        {
                            // Failures while closing the broken connection are ignored; the assert
                            // only fires when assertions are enabled.
                            assert false;
                        }
                        connection = TLStylusFileSystem.getConnection(bindString);
                    }
                    else
                        throw xqlE;
                }
            }
            if (!success)
                throw exception;
        }
        // Ownership of the statement and result set passes to the caller, who must release them
        // with cleanupQuery.
        return new StatementResult(statement, resultSet);
    }

    public boolean connectServer(String bindString)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("connectServer", "bindString == \"" + bindString + "\" m_bindString == \"" + m_bindString + '\"');
        // The bind string is stored before connecting, so it stays set even when the connection
        // fails; SecurityException from getConnection propagates to the caller.
        m_bindString = bindString;
        return getConnection(bindString) != null;
    }

    public boolean disconnectServer()
    {
        if (TLStylusFileSystem.DEBUG)
            trace("disconnectServer", "Entry m_bindString == \"" + m_bindString + '\"');
        // Removing the entry from the shared map disconnects every instance bound to the same bind
        // string.
        final Connection c = (Connection) connections.remove(m_bindString);
        boolean disconnectServer = true;
        if (c != null)
            try
            {
                // The nested finally closes the connection even when logoff throws; an error from
                // either step makes the result false, and true is returned when nothing was
                // cached.
                try
                {
                    c.logoff();
                }
                finally
                {
                    c.close();
                }
            }
            catch (XQLException xqlE)
            {
                disconnectServer = false;
            }
        return disconnectServer;
    }

    public String getServerName()
    {
        if (TLStylusFileSystem.DEBUG)
            trace("getServerName", "Entry/Exit, returning " + (m_bindString == null ? lastBindString : m_bindString));
        return m_bindString == null ? lastBindString : m_bindString;
    }

    public boolean matchesScheme(String scheme)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("matchesScheme", "scheme == " + scheme);
        // The comparison is case-sensitive, so only the exact scheme tig matches.
        return SCHEME.equals(scheme);
    }

    public boolean exists(String path)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("exists", "path == " + path);
        boolean exists = path.length() > 0;
        if (exists)
        {
            int tail = 0;
            if (path.startsWith(PREFIX))
            {
                path = path.substring(PREFIX.length());
                tail = path.indexOf(SEPARATOR_CHAR);
                if (tail == -1)
                    tail = path.length();
            }
            else if (!path.startsWith(SEPARATOR))
                    path = SEPARATOR + path;
            exists = existsInternal(PREFIX + m_bindString + path.substring(tail));
        }
        return exists;
    }

    public boolean isDirectory(String path)
    {
        if (TLStylusFileSystem.DEBUG)
        {
            trace("isDirectory", "path == " + path);
            // The trace evaluates the lookup a second time, so with tracing on each call queries
            // the type twice.
            trace("isDirectory", "Returning " + (isAbsolute(path) && isDirectoryInternal(path) || haveCurrentDirectory() && isDirectory(absolute(path))));
        }
        // Relative paths can only be tested with a working directory; they are joined to it and
        // retested through this method.
        return (isAbsolute(path) ? isDirectoryInternal(path) : haveCurrentDirectory() && isDirectory(absolute(path)));
    }

    public boolean isAbsolute(String path)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("isAbsolute", "path == " + path);
        return path.startsWith(SEPARATOR) || path.startsWith(PREFIX);
    }

    public boolean isPathValid(String path)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("isPathValid", "path == " + path);
        // Everything up to and including the last-used bind string is cut away, leaving the path
        // on the server.
        String newPath = path.indexOf(lastBindString) == -1 ? path :
            path.substring(path.indexOf(lastBindString) + lastBindString.length());
        // A path without a leading slash is rebuilt from the original argument and placed under
        // the working directory when one is set.
        if (!newPath.startsWith(SEPARATOR))
            newPath = SEPARATOR + (haveCurrentDirectory() ? m_currentDirectory + SEPARATOR : "") + path;
        if (TLStylusFileSystem.DEBUG)
            trace("isPathValid", "newPath == " + newPath);
        // count starts at 1 and the search begins after index 0, so count equals the number of
        // slash-separated segments: /db/coll/doc gives 3 and is valid, while /db/a/b/doc gives 4
        // and is not.
        int count = 1, offset = 0;
        while ((offset = newPath.indexOf('/', offset+1)) != -1)
            count++;
        return count < 4;
    }

    public StylusFile[] listRoots()
    {
        // Lists the children of the server root for this instance's bind string.
        final TLStylusFile s = new TLStylusFile(PREFIX + m_bindString + SEPARATOR);
        return s.listFiles();
    }

    public StylusFile[] listRootsObsolete()
    {
        if (TLStylusFileSystem.DEBUG)
            trace("listRoots", "Entry");
        StylusFile[] listRoots = TLStylusFileSystem.EMPTY_FILES;
        StatementResult statementResult = null;
        try
        {
            // Uses the last bind string shared across instances rather than this instance's own.
            statementResult = execute(lastBindString, LIST_DATABASES, null);
            final ArrayList dbList = new ArrayList();

            while (statementResult.m_resultSet != null && statementResult.m_resultSet.next())
                dbList.add(new TLStylusFile(PREFIX + lastBindString + '/' + statementResult.m_resultSet.getString()));
            listRoots = (StylusFile[]) dbList.toArray(new StylusFile[dbList.size()]);
        }
        catch (final XQLException xqlE)
        {
            // Any query error yields the empty array; the finally block still releases the
            // statement.
            xqlE.printStackTrace();
        }
        finally
        {
            cleanupQuery(statementResult);
        }
        if (TLStylusFileSystem.DEBUG)
        {
            // Names are joined with commas for the trace output only.
            final UnsyncStringBuffer roots = new UnsyncStringBuffer();
            for (int listRootsX = 0; listRootsX < listRoots.length; listRootsX++)
            {
                if (listRootsX > 0)
                    roots.append(", ");
                roots.append(listRoots[listRootsX]);
            }
            trace("listRoots", "Exit, listRoots == " + roots.toString());
        }
        return listRoots;
    }

    public String getScheme()
    {
        return SCHEME;
    }

    public boolean supportServer()
    {
        return true;
    }

    public boolean canChangeServers()
    {
        return true;
    }

    public boolean canCreateDirectories()
    {
        return true;
    }

    public boolean supportsDirectories()
    {
        return true;
    }

    public int getVersion()
    {
        return 1;
    }

    public String getSeparator()
    {
        return SEPARATOR;
    }

    public String getName()
    {
        return "TigerLogic";
    }

    public String getFileClassName()
    {
        return FILE_CLASS_NAME;
    }

    public void setCurrentDirectory(String path)
    {
        m_currentDirectory = path;
    }

    public String getCurrentDirectory()
    {
        return m_currentDirectory;
    }

    public boolean mkdir(String path)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("mkdir", "path == " + path);
        boolean mkdir = false;
        final TLStylusFile file = new TLStylusFile(path);
        // Only paths that TLStylusFile classifies as collections are created; any other type
        // returns false without a query.
        if (file.getFileType() == TLStylusFile.FILETYPE_COLLECTION)
        {
            String databaseName = file.getPath();
            // The database name is the part of getPath() before its first slash.
            databaseName = databaseName.substring(0, databaseName.indexOf('/'));
            // Name and database are escaped because they are placed inside double-quoted string
            // literals of the query.
            final String xQuery = "tig:create-collection(\"root\", \"" +
                escapeXQueryString(file.getName()) + "\", \"" + escapeXQueryString(databaseName) + "\", (), ())";
            Statement statement = null;
            try
            {
                // The connection is used directly, so unlike execute there is no retry; any
                // XQLException simply leaves the result false.
                final Connection connection = getConnection(m_bindString);
                if (connection != null)
                {
                    statement = connection.createStatement();
                    statement.executeUpdate(xQuery);
                    mkdir = true;
                }
            }
            catch (final XQLException xqlE)
            {
            }
            finally
            {
                // Errors while closing are ignored and do not change a result already set to true.
                if (statement != null)
                    try
                    {
                        statement.close();
                    }
                    catch (final XQLException xqlE) {}
            }
        }
        return mkdir;
    }

    //
    // Escapes a value for use inside a double-quoted XQuery string literal.
    //
    private static String escapeXQueryString(final String value)
    {
        // '&' is escaped first so that the "&quot;" produced for quotes is not escaped again. For
        // example, a"b&c becomes a&quot;b&amp;c.
        return value == null ? null : value.replace("&", "&amp;").replace("\"", "&quot;");
    }

    public boolean renameTo(String oldPath, String newPath)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("renameTo", "oldPath == " + oldPath + ", newPath == " + newPath);
        final TLStylusFile oldFile = new TLStylusFile(oldPath);
        // Renaming is delegated entirely to TLStylusFile.rename.
        return oldFile.rename(newPath);
    }

    public void buildDirectoryStructure(String path)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("buildDirectoryStructure", "path == " + path);
        // Only the final path is created; no intermediate levels are made here.
        mkdir(path);
    }

    public String resolveShortcuts(String path)
    {
        return path;
    }

    public String getURLForPathName(final String path)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("getURLForPathName", "path == " + path + ", lastBindString == " + lastBindString);
        final boolean hasPrefix = path.startsWith(PREFIX);
        String urlForPathName;
        if (!hasPrefix)
        {
            final String bind = getServerName();
            final UnsyncStringBuffer pathBuffer = new UnsyncStringBuffer(TLStylusFileSystem.PREFIX).append(bind);
            if (path.startsWith(TLStylusFileSystem.SEPARATOR))
                pathBuffer.append(path);
            else
                pathBuffer.append(TLStylusFileSystem.SEPARATOR).append(path);
            urlForPathName = pathBuffer.toString();
        }
        else
            urlForPathName = path;
        if (TLStylusFileSystem.DEBUG)
            trace("getURLForPathName", "Returning " + urlForPathName);
        return urlForPathName;
    }

    public String toString()
    {
        return CLASS_NAME + '[' + m_currentDirectory + ']';
    }

    //
    // Tracing method.
    //
    private static void trace(String method, final String message)
    {
        // Adds () to bare method names so traces read as calls, and leaves names already ending
        // with ')' untouched.
        if (!method.endsWith(")"))
            method += "()";
        System.out.println(TLStylusFileSystem.CLASS_NAME + "::" + method + ": " + message);
    }

    //
    // Tracing method.
    //
    private static void fileWrite(String method, final String message)
    {
        if (!method.endsWith(")"))
            method += "()";
        // The writer is opened in append mode on first use and flushed after each line, so output
        // survives an abrupt exit; I/O errors are printed, not thrown.
        try
        {
            if (fileWriter == null)
                fileWriter = new FileWriter("c:/temp/stylus.txt", true);
            fileWriter.write(TLStylusFileSystem.CLASS_NAME + "::" + method + ": " + message + '\n');
            fileWriter.flush();
        }
        catch (final IOException xqlIO)
        {
            xqlIO.printStackTrace();
        }
    }

    private static String connectionStringFromBindString(final String bindString)
    {
        // Records the bind string as lastBindString even though no connection exists yet.
        lastBindString = bindString;
        final String connectionString;
        // Null or empty input yields the bare prolog, with no server or user.
        if (bindString == null || bindString.length() == 0)
            connectionString = CONNECT_PROLOG;
        else
        {
            int c = bindString.indexOf('@');
            final String userPwd, server;
            // Without '@' the whole string is taken as the server and the user part is empty,
            // which makes the result null.
            if (c == -1)
            {
                userPwd = "";
                server = bindString;
            }
            else
            {
                userPwd = bindString.substring(0, c);
                server = bindString.substring(c+1);
            }
            if (userPwd.length() == 0)
                connectionString = null;
            else
            {
                // The user:password colon becomes '@', and the server follows after ':'. For
                // bob:pw@host the result is the prolog plus //bob@pw:host; for bob@host it is the
                // prolog plus //bob@:host.
                c = userPwd.indexOf(':');
                final String prolog;
                if (c == -1)
                    prolog = userPwd + '@';
                else
                    prolog = userPwd.substring(0, c) + '@' + userPwd.substring(c+1);
                connectionString = CONNECT_PROLOG + "//" + prolog + ':' + server;
            }
        }
        if (TLStylusFileSystem.DEBUG)
            trace("connectionStringFromBindString", "Returning \"" + connectionString + '\"');
        return connectionString;
    }

    //
    // Convert a relative path to an absolute path for the current server and current directory
    //
    private String absolute(final String relativePath)
    {
        // Joins with one separator, so with working directory /db the path x becomes /db/x.
        return m_currentDirectory + SEPARATOR + relativePath;
    }

    //
    // Return true if the absolute path exists.
    //
    private boolean existsInternal(final String absolutePath)
    {
        if (TLStylusFileSystem.DEBUG)
            trace("existsInternal", "absolutePath == " + absolutePath);
        // Existence is decided by TLStylusFile, which receives the full URL.
        final TLStylusFile s = new TLStylusFile(absolutePath);
        return s.exists();
    }

    //
    // Return true if the absolute path represents a collection.
    //
    private boolean isDirectoryInternal(final String path)
    {
        // Every type other than a document counts as a directory, including any type not otherwise handled.
        return new TLStylusFile(path).getFileType() != TLStylusFile.FILETYPE_DOCUMENT;
    }

    //
    // Return true if a current working directory has been assigned.
    //
    private boolean haveCurrentDirectory()
    {
        // Null and empty both mean no working directory.
        return m_currentDirectory != null && m_currentDirectory.length() != 0;
    }

    final static void cleanupQuery(StatementResult statementResult)
    {
        // Accepts null, so it can run in finally blocks before a query has produced a result.
        if (statementResult != null)
            cleanupQuery(statementResult.m_statement, statementResult.m_resultSet);

    }

    final static void cleanupQuery(Statement statement, ResultSet resultSet)
    {
        // The result set is closed before its statement. Each close is tried separately and its
        // errors are only printed, so a failed first close does not skip the second.
        if (resultSet != null)
            try
            {
                resultSet.close();
            }
            catch (final XQLException xqlE)
            {
                xqlE.printStackTrace();
            }
        if (statement != null)
            try
            {
                statement.close();
            }
            catch (final XQLException xqlE)
            {
                xqlE.printStackTrace();
            }
    }

    /**
     * Pairs a statement with its result set so both can be released together; for updates, or when
     * no connection was available, the result set is null.
     */
    public static class StatementResult
    {
        Statement m_statement;
        ResultSet m_resultSet;

        StatementResult(Statement statement, ResultSet resultSet)
        {
            m_statement = statement;
            m_resultSet = resultSet;
        }

        void close()
        {
            // Requires both fields to be non-null. Errors are ignored, so the statement is still
            // closed after a failed result-set close.
            try
            {
                m_resultSet.close();
            }
            catch (final XQLException xqlE)
            {
            }
            m_resultSet = null;
            try
            {
                m_statement.close();
            }
            catch (final XQLException xqlE)
            {
            }
            m_resultSet = null;
        }
    }

    // Method for testing
    public static void main(String[] args)
    {
    	// Prints the local file-system roots from java.io.File; no database connection is
    	// involved.
    	File[] roots = File.listRoots();
        for (int fileX = 0; fileX < roots.length; fileX++)
        	System.out.println("roots[" + fileX + "] == " + roots[fileX]);
    }
}
