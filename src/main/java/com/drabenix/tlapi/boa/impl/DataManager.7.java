package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLColumn;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.SQLTable;
import com.drabenix.tlapi.boa.dataobjects.PotentialPrimaryKeyColumns;
import com.drabenix.tlapi.boa.dataobjects.PrimaryKeys;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * All DataManager instances share one static lock, so every query against the peer connection is
 * serialised across the whole process. Each public operation opens its own connection and closes
 * it in finally.
 */
public class DataManager
    implements DataManagerConstants
{

    /**
     * A zero-length array serves only as the monitor for the synchronized blocks; its contents are
     * never read.
     */
    private static final boolean LOCK_CONNECTION[] = new boolean[0];

    private static final PrepareQuery m_prepareQuery = new PrepareQuery();
    private static final boolean PRINT_QUERY_RESULTS;

    private final Hashtable _QueryOptions;
    private String m_specVersion;
    private static PrintWriter m_logWriter;

    /**
     * Returns the table's candidate key columns with the first column flagged as primary key moved
     * to index 0. All other columns keep the order the server returned. For columns a, b(pk),
     * c(pk) the result is b, a, c.
     */
    public final TypedArrayList getSQLColumns(SQLDataSource sds, SQLTable sqlTable)
        throws BusinessObjectException
    {
        TypedArrayList retVal = new TypedArrayList(SQLColumn.class);
        Statement stmt = null;
        Connection conn = null;
        boolean primaryKeyAdded = false;
        // Every value spliced into the query goes through escapeStringLiteral, because the values
        // sit inside single-quoted XQuery literals.
        String query = (new StringBuffer()).append("declare namespace ns = '").append(escapeStringLiteral(sds.getId())).append("' ; ").append("<primary-keys>").append("   {").append("       ns:list-potential-primary-keys('").append(escapeStringLiteral(sqlTable.getTableSchemaName())).append("', '").append(escapeStringLiteral(sqlTable.getName())).append("')").append("   }").append("</primary-keys>").toString();
        PrimaryKeys pksInfo;
        SQLColumn sqlCol;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                stmt.execute(query);
                ResultSet rs = stmt.getResultSet();
                // This check only runs when assertions are enabled; without them a null result set
                // fails later and is wrapped like any other exception.
                assert rs != null : "Error: the result set should not be NULL.";
                XQLWarning warn = stmt.getWarnings();
                // The table's warning is always overwritten, so a warning from an earlier call
                // does not survive a clean one.
                if (warn != null)
                    sqlTable.setWarning(new BusinessObjectWarning(warn));
                else
                    sqlTable.setWarning(null);
                pksInfo = DataObjectFactory.createSQLPrimaryKeys(rs);
                logDataObject(query, pksInfo);
                PotentialPrimaryKeyColumns pkCols = pksInfo.getPotentialPrimaryKeyColumns();
                // the first primary key column is put at the head of the list
                for (int i = 0; i < pkCols.getColumnCount(); i++)
                {
                    sqlCol = new SQLColumn(pkCols.getColumn(i));
                    if (!primaryKeyAdded && sqlCol.isPrimaryKey())
                    {
                        retVal.add(0, sqlCol);
                        primaryKeyAdded = true;
                    } else
                    {
                        retVal.add(sqlCol);
                    }
                }

            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return retVal;
    }

    /**
     * Streams the saved diagram document for this database and user into pipe. If the document
     * does not exist and the query returns no item, nothing is written.
     */
    public final void loadDBDiagramState(String dbID, String user, OutputSequence pipe)
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        // The whole URI, dbID and user included, is escaped as one literal.
        StringBuffer query = (new StringBuffer("doc('")).append(escapeStringLiteral((new StringBuffer("tig:///admin/ui/")).append(dbID).append(Database.DBDIAGRAM_SEPARATOR).append(user).append(".xml").toString())).append("')");
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(query.toString());
                if (rs.next())
                    rs.processOutputSequence(pipe);
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            catch (BusinessObjectException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
    }

    /**
     * Stores the diagram XML under the same URI that loadDBDiagramState reads. Null or empty XML
     * is ignored, so an existing saved diagram is left unchanged.
     */
    public final void saveDBDiagramState(String dbID, String user, String dbDiagramXML)
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        if (dbDiagramXML == null || dbDiagramXML.length() == 0)
            return;
        String prefix = "fn:document-exists('";
        String postfix = "')";
        StringBuffer dbDiagramURI = (new StringBuffer("tig:///admin/ui/")).append(dbID).append(Database.DBDIAGRAM_SEPARATOR).append(user).append(".xml");
        StringBuffer fnDocumentExists = (new StringBuffer("fn:document-exists('")).append(escapeStringLiteral(dbDiagramURI.toString())).append("')");
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                // The existence check decides between the insert and replace templates. If the
                // check yields no row, the document is treated as absent.
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(fnDocumentExists.toString());
                boolean dbDiagramExists = false;
                if (rs.next())
                    dbDiagramExists = rs.getBoolean();
                String query;
                if (!dbDiagramExists)
                {
                    fnDocumentExists.delete(0, fnDocumentExists.length());
                    query = m_prepareQuery.prepare("insert-document", new String[] {
                        dbDiagramURI.toString()
                    }, null);
                } else
                {
                    fnDocumentExists.delete(0, fnDocumentExists.length());
                    query = m_prepareQuery.prepare("replace-document", new String[] {
                        dbDiagramURI.toString()
                    }, null);
                }
                InputStream content = null;
                try
                {
                    // The update runs on a freshly opened connection and statement. It binds
                    // document-uri as a variable rather than splicing it into the text.
                    closeStatement(stmt);
                    closeConnection(conn);
                    conn = getPeerConnection(this);
                    stmt = conn.createStatement();
                    stmt.setVariable("document-uri", "xs:string", dbDiagramURI.toString());
                    // Whitespace-only text in the diagram XML is kept as stored content.
                    stmt.setQueryOption(QueryOption.XMLSPACE, "preserve");
                    // getBytes() with no argument encodes in the platform default charset.
                    byte rawBytes[] = dbDiagramXML.getBytes();
                    content = new ByteArrayInputStream(rawBytes);
                    stmt.executeUpdate(query, content);
                }
                catch (Throwable throwable)
                {
                    throw throwable;
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
    }

    /**
     * Optionally rewrites the JMS settings, then optionally toggles replication. Returns the
     * server's boolean, or true when no toggle was requested. The map must contain "jms-status"; a
     * missing entry throws NullPointerException, which is not wrapped.
     */
    public final boolean saveReplicationInfo(String dbID, Hashtable replicationVars)
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        boolean result = false;
        synchronized (LOCK_CONNECTION)
        {
            String query;
            try
            {
                String jmsStatus = (String)replicationVars.get("jms-status");
                // The settings update and the enable template run only when the status is anything
                // other than "enabled", compared case-insensitively. Otherwise the disable
                // template runs.
                boolean enableOrDisable = !jmsStatus.equalsIgnoreCase("enabled");
                if (enableOrDisable)
                {
                    // The order of these keys is the positional argument order of the
                    // update-replication-info template. Reordering them would pass values into the
                    // wrong slots. Missing keys are passed as null.
                    String s[] = {
                        "jms-container", "jms-host", "jms-port", "user-name", "password"
                    };
                    int size = s.length;
                    if (replicationVars.size() == 0)
                        return false;
                    String queryVars[] = new String[size];
                    for (int i = 0; i < size; i++)
                        queryVars[i] = (String)replicationVars.get(s[i]);

                    query = m_prepareQuery.prepare("update-replication-info", queryVars, null);
                    try
                    {
                        conn = getPeerConnection(this);
                        stmt = conn.createStatement();
                        stmt.executeUpdate(query);
                    }
                    finally
                    {
                        closeStatement(stmt);
                        closeConnection(conn);
                    }
                }
                Boolean toggle = (Boolean)replicationVars.get("toggleStatus");
                // An absent "toggleStatus" entry counts as true, so replication is toggled by
                // default.
                boolean toToggleStatus = toggle == null || toggle.booleanValue();
                if (toToggleStatus)
                {
                    if (enableOrDisable)
                        query = m_prepareQuery.prepare("enable-replication");
                    else
                        query = m_prepareQuery.prepare("disable-replication");
                    try
                    {
                        conn = getPeerConnection(this);
                        stmt = conn.createStatement();
                        ResultSet rs = stmt.execute(query);
                        // If the query yields no row, result stays false.
                        if (rs.next())
                            result = rs.getBoolean();
                    }
                    finally
                    {
                        closeStatement(stmt);
                        closeConnection(conn);
                    }
                } else
                {
                    result = true;
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
        }
        return result;
    }

    /**
     * Type 0 passes true() and type 1 passes false() to the server backup function; any other
     * value is rejected before a connection is opened. For type 0 the query ends with
     * run-server-backup(true()).
     */
    public final void executeBackup(int backupType)
        throws BusinessObjectException
    {
        String value;
        switch (backupType)
        {
            case 0:
                value = Boolean.TRUE.toString();
                break;

            case 1:
                value = Boolean.FALSE.toString();
                break;

            default:
                throw new BusinessObjectException((new StringBuffer("Unknown backup type: ")).append(backupType).toString());
        }
        Statement stmt = null;
        Connection conn = null;
        String query = (new StringBuffer()).append("declare namespace x = 'root'; x:run-server-backup(").append(value).append("())").toString();
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                // With result printing on, the backup runs as a query and its result is drained so
                // server errors surface. Otherwise it runs as an update.
                if (PRINT_QUERY_RESULTS)
                {
                    stmt.execute(query);
                    drainToCheckForException(stmt.getResultSet(), query);
                } else
                {
                    stmt.executeUpdate(query);
                }
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
    }

    /**
     * The status entries are wrapped in a single BackupHistory root element, so the returned
     * document is well-formed even with zero or several entries.
     */
    public final Document getBackupHistory()
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        String query = "declare namespace x = 'root'; <BackupHistory>{x:list-server-backup-status()}</BackupHistory>";
        DocumentImpl docImpl;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                ResultSet rs = stmt.execute(query);
                InputStream inputStream = processResultSet(query, rs, true);
                docImpl = new DocumentImpl("BackupHistory", null, this, rs == null);
                DocumentInputStream docInputStream = new DocumentInputStream(inputStream, stmt);
                docImpl.setDataStream(docInputStream);
                docImpl.setBinary(false);
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return docImpl;
    }

    /**
     * Maps the name of each installed JMS vendor to its default port, both as strings. Each result
     * is split at the first "=". A result with no "=" makes substring throw, and that is wrapped
     * in BusinessObjectException. A repeated vendor name keeps the last port.
     */
    public Map getJMSDSVendors()
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        Map jmsVendorMap = new HashMap();
        String query = "import module namespace jms = 'xdms:modules:jms';\nfor $i in jms:vendor-info()\nwhere $i/@installed = 'true'\nreturn concat( $i/@vendor-name, \"=\", $i/@default-port )";
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                ResultSet rs = stmt.execute(query);
                // each result is "vendor-name=default-port"
                do
                {
                    if (!rs.next())
                        break;
                    String vendorString = rs.getString();
                    int index = vendorString.indexOf("=");
                    jmsVendorMap.put(vendorString.substring(0, index), vendorString.substring(index + 1));
                } while (true);
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return jmsVendorMap;
    }

    public List getFTLanguages()
    {
        return getFTLanguages(this);
    }

    /**
     * Results are cached in FULLTEXT_LANGUAGES after the first non-empty load. A failed or empty
     * query leaves the list empty, so the next call queries again. Query errors are swallowed and
     * the list is returned in whatever state it is in.
     */
    public static List getFTLanguages(DataManager dataManager)
    {
        if (FULLTEXT_LANGUAGES.size() == 0)
        {
            Connection conn = null;
            Statement stmt = null;
            try
            {
                String query = m_prepareQuery.prepare("fulltext-list-languages");
                conn = getPeerConnection(dataManager);
                stmt = conn.createStatement();
                ResultSet rs = stmt.execute(query);
                Vector languages = new Vector();
                do
                {
                    if (!rs.next())
                        break;
                    String data = trimQuotes(rs.getString());
                    // The value is the text after the first "=", or the whole string when there is
                    // none. Any casing of "english" is normalised to "English".
                    String value = data.substring(data.indexOf('=') + 1, data.length());
                    if (value.equalsIgnoreCase("english"))
                        languages.add("English");
                    else
                        languages.add(value);
                } while (true);
                FULLTEXT_LANGUAGES.addAll(languages);
            }
            catch (BusinessObjectException bux) { }
            catch (XQLException xql) { }
            finally
            {
                dataManager.closeStatement(stmt);
                dataManager.closeConnection(conn);
            }
        }
        return FULLTEXT_LANGUAGES;
    }

    /**
     * Returns null when the collection has no full-text index. Otherwise it reads the language,
     * stemming and minimum word length into the collection and returns the resulting data.
     */
    protected final AbstractBusinessObject.FullTextData getFTInfo(Collection collection)
        throws BusinessObjectException
    {
        AbstractBusinessObject.FullTextData info = null;
        Statement stmt = null;
        Connection conn = null;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
                String prefix = "import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';";
                String fnHasIndex = "tlxft:has-index('";
                String postfix = "')";
                StringBuffer query = (new StringBuffer("import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';")).append("tlxft:has-index('").append(escapeStringLiteral(uri)).append("')");
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(query.toString());
                boolean hasIndex = false;
                do
                {
                    if (!rs.next())
                        break;
                    // With several rows, only the last row's boolean counts.
                    hasIndex = rs.getBoolean();
                } while (true);
                if (hasIndex)
                {
                    rs.close();
                    closeStatement(stmt);
                    stmt = conn.createStatement();
                    stmt.setVariable("name", "xs:string", collection.getId());
                    query = new StringBuffer(m_prepareQuery.prepare("fulltext-attributes-by-collection"));
                    rs = (ResultSetImpl)stmt.execute(query.toString());
                    int LANGUAGE = 0;
                    int STEMMING = 1;
                    int MIN_WORD_LENGTH = 2;
                    String values[] = new String[3];
                    // each record has the form "name=value"
                    do
                    {
                        if (!rs.next())
                            break;
                        String data = trimQuotes(rs.getString());
                        String value = data.substring(data.indexOf('=') + 1, data.length());
                        // Attributes are matched by substring. A missing stemming value becomes
                        // false through Boolean.valueOf(null). A missing min-word-length makes
                        // Integer.parseInt(null) throw NumberFormatException, which propagates
                        // unwrapped. For the record "stemming=true", after quote removal, the
                        // value is "true".
                        if (data.indexOf("language") > -1)
                            values[LANGUAGE] = value;
                        else
                        if (data.indexOf("stemming") > -1)
                            values[STEMMING] = value;
                        else
                        if (data.indexOf("min-word-length") > -1)
                            values[MIN_WORD_LENGTH] = value;
                    } while (true);
                    info = collection.setFullTextInfo(values[LANGUAGE], Boolean.valueOf(values[STEMMING]), Integer.parseInt(values[MIN_WORD_LENGTH]));
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            catch (BusinessObjectException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return info;
    }

    private static String trimQuotes(String data)
    {
        // Removes every double quote in the string, including any inside the text, not only those
        // at the ends.
        return data.replaceAll("\"", "");
    }

    /**
     * Prepares a value for a single-quoted XQuery string literal. Apostrophes are doubled, and "&"
     * is escaped because the literal would otherwise read it as an entity reference. "O'Neil & Co"
     * becomes "O''Neil &amp; Co". A null input returns null, which StringBuffer.append writes as
     * "null".
     */
    private static String escapeStringLiteral(String value)
    {
        if (value == null)
            return null;
        return value.replaceAll("&", "&amp;").replaceAll("'", "''");
    }

    /**
     * Any existing index is always dropped first, then recreated only if full text is enabled.
     * Returns true only when an index was created. Disabling returns false even though the drop
     * succeeded.
     */
    protected final boolean saveFTInfo(Collection collection)
        throws BusinessObjectException
    {
        boolean success = false;
        Statement stmt = null;
        Connection conn = null;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
                String prefix = "import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';";
                String fnHasIndex = "tlxft:has-index('";
                String postfix = "')";
                StringBuffer fnHasIndexBuffer = (new StringBuffer("import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';")).append("tlxft:has-index('").append(escapeStringLiteral(uri)).append("')");
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(fnHasIndexBuffer.toString());
                boolean hasIndex = false;
                do
                {
                    if (!rs.next())
                        break;
                    hasIndex = rs.getBoolean();
                } while (true);
                boolean isFullText = collection.isFullTextEnabled();
                // an existing index is always dropped; it is recreated if full text is enabled
                if (hasIndex)
                {
                    closeStatement(stmt);
                    // Drop and create run as separate statements on the same connection, each with
                    // its own bound variables.
                    stmt = conn.createStatement();
                    stmt.setVariable("uri", "xs:string", uri);
                    String doDrop = DataManager.m_prepareQuery.prepare("fulltext-drop-index");
                    stmt.executeUpdate(doDrop);
                }
                if (isFullText)
                {
                    AbstractBusinessObject.FullTextData info = collection.getFullTextInfo();
                    closeStatement(stmt);
                    stmt = conn.createStatement();
                    stmt.setVariable("uri", "xs:string", uri);
                    stmt.setVariable("language", "xs:string", info.getLanguage());
                    stmt.setVariable("with-stemming", "xs:boolean", info.hasStemming());
                    stmt.setVariable("count", "xs:integer", info.getMinWordLength());
                    String doSave = DataManager.m_prepareQuery.prepare("fulltext-create-index");
                    stmt.executeUpdate(doSave);
                    success = true;
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            catch (BusinessObjectException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return success;
    }

    /**
     * Replaces all options, unlike updateQueryOptions, which merges and lets new values overwrite
     * existing keys. Hashtable rejects null keys and values with NullPointerException.
     */
    protected final void setQueryOptions(Map queryOptions)
    {
        _QueryOptions.clear();
        updateQueryOptions(queryOptions);
    }

    /**
     * Fills in defaults when no options are set. It returns a copy, so changes by the caller do
     * not reach the stored options.
     */
    protected final Map getQueryOptions()
    {
        if (_QueryOptions.size() == 0)
            initializeQueryOptionMap();
        Map returnMap = new HashMap();
        Enumeration keys = _QueryOptions.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            returnMap.put(key, _QueryOptions.get(key));
        }

        return returnMap;
    }

    protected final void updateQueryOptions(Map queryOptions)
    {
        _QueryOptions.putAll(queryOptions);
    }

    /**
     * Builds a new array on each call, so a caller cannot alter the list other callers see.
     */
    public static final String[] getXQVersionSpecs()
    {
        return (new String[] {
            "Nov2003", "Nov2005"
        });
    }

    protected final String getXQVersionSpec()
    {
        return m_specVersion;
    }

    protected final void setXQVersionSpec(String version)
    {
        m_specVersion = version;
    }

    /**
     * Logs off before closing. Failures are printed, not thrown, so cleanup in a finally block
     * never replaces the exception that is already propagating.
     */
    private void closeConnection(Connection conn)
    {
        if (conn != null)
            try
            {
                conn.logoff();
                conn.close();
            }
            catch (XQLException xqe)
            {
                xqe.printStackTrace();
            }
    }

    private void closeResultSet(ResultSet resultSet)
    {
        if (resultSet != null)
            try
            {
                resultSet.close();
            }
            catch (XQLException xqe)
            {
                xqe.printStackTrace(m_logWriter);
            }
    }

    private void closeStatement(Statement statement)
    {
        if (statement != null)
            try
            {
                statement.close();
            }
            catch (XQLException xqe)
            {
                xqe.printStackTrace(m_logWriter);
            }
    }

    private Statement buildCreateEmptyCollectionQuery(Database database, Collection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        return result;
    }

    private Statement buildCreateNativeCollectionFromXMLQuery(Database database, NativeCollection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        return result;
    }

    private Statement buildCreateNativeCollectionFromDTDQuery(Database database, Collection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        result.setVariable("dtd-uri", "xs:string", collection.getSampleDocumentURI());
        return result;
    }

    /**
     * count is the number of sample roots. root and uri receive one value per root in the same
     * order, so the namespace array must be at least as long as the roots array. With two roots,
     * count is "2" and root and uri each get two values.
     */
    private Statement buildCreateNativeCollectionFromSchemaQuery(Database database, Collection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        result.setVariable("schema-uri", "xs:string", collection.getSampleDocumentURI());
        result.setVariable("count", "xs:integer", Integer.toString(collection.getSampleDocumentRoots().length));
        for (int index = 0; index < collection.getSampleDocumentRoots().length; index++)
        {
            result.addVariable("root", "xs:string*", collection.getSampleDocumentRoots()[index]);
            result.addVariable("uri", "xs:string*", collection.getSampleDocumentRootNamespaceURIs()[index]);
        }

        return result;
    }

    /**
     * type holds the data source's id, name holds the collection id, and parent holds the database
     * id.
     */
    private void setCollectionQueryVariables(Database database, Collection collection, Statement statement)
        throws XQLException, BusinessObjectException
    {
        statement.setVariable("type", "xs:string", collection.getDataSource().getId());
        statement.setVariable("name", "xs:string", collection.getId());
        statement.setVariable("parent", "xs:string", database.getId());
        statement.setVariable("description", "xs:string", collection.getDescription());
    }

    /**
     * The compression value is inserted as is, without XML escaping.
     */
    private static String buildNativeCollectionConfiguration(String compression)
    {
        StringBuffer config = new StringBuffer();
        config.append("<CollectionStorageData>");
        {
            config.append("<compression>");
            {
                config.append(compression);
            }
            config.append("</compression>");
        }
        config.append("</CollectionStorageData>");
        return config.toString();
    }

    /**
     * The database location is appended to a fixed path-alias prefix inside database-location;
     * neither value is XML-escaped.
     */
    private static String buildNativeDataSourceConfiguration(String compression, String databaseLocation)
    {
        StringBuffer config = new StringBuffer();
        config.append("<instance-data>");
        {
            config.append("<compression>");
            {
                config.append(compression);
            }
            config.append("</compression>");
            config.append("<database-location>");
            {
                config.append("admin://path-aliases/");
                config.append(databaseLocation);
            }
            config.append("</database-location>");
        }
        config.append("</instance-data>");
        return config.toString();
    }

}
