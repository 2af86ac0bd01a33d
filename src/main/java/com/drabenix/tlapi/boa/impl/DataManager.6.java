package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.MarshalFailureException;
import com.drabenix.error.boa.ValidateFailureException;
import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.SQLTable;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.dataobjects.CallFunction;
import com.drabenix.tlapi.boa.dataobjects.Items;
import com.drabenix.tlapi.boa.dataobjects.Name;
import com.drabenix.tlapi.boa.dataobjects.TableAndViewNames;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.CachedResultSet;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.tlapi.xql.impl.StatementImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.io.InputSourceStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;

// This file is an excerpt of the DataManager class. It holds the methods that run
// queries and updates on database connections, record warnings, and manage
// sessions, transactions, word lists and indexes. Members used here but declared
// elsewhere in the class:
//   private void sendLogWarning(XQLWarning warning, QueryContext context)
//   private void closeConnection(Connection cxn)
//   private void closeStatement(Statement statement)
//   private static String constructURI(String databaseId, String collectionId, String documentId)
//   final void logDataObject(String query, Object obj)
//   private void drainToCheckForException(ResultSet rs, String query) throws XQLException, BusinessObjectException
//   private static void addWarningToBusinessObject(Statement statement, BusinessObject object) throws XQLException
//   private static Connection getPeerConnection(DataManager enclosingDM) throws BusinessObjectException
//   private void setConnection(Connection connection) throws XQLException
//   static Class class$(String x0)
public class DataManager implements DataManagerConstants
{
    /**
     * Zero-length array used only as a monitor. Every method here that uses a connection
     * synchronizes on it, and because it is static it serializes work across all DataManager
     * instances.
     */
    private static final boolean [] LOCK_CONNECTION = new boolean[0];
    private boolean  m_defaultTransactionUsage = true;

    private DataSource  m_xqlDataSource;
    private Connection  m_xqlConnection;
    /**
     * Shared by all instances; it only turns a query key into query text.
     */
    private static final PrepareQuery m_prepareQuery = new PrepareQuery();
    private String                    m_sessionId;

    private Map         m_listWarnings;

    private static final boolean PRINT_QUERY_RESULTS;
    private Marshaller                  m_marshaller;
    private static PrintWriter          m_logWriter;    
    /**
     * Monitor for the static log writer and the marshaller built from it.
     */
    private static final boolean [] LOCK_LOGWRITER  = new boolean[1];
        
    /**
     * Runs a query whose results stay cached in the returned document. On success the statement is
     * not closed here because the document is built over it and its result set.
     */
    public final CachedDocumentImpl executeCachedQuery( 
                           String                 query, 
                           QueryContext           context,
                           AnnotatedOutputSequence outputSequenceAnnotation )
	throws BusinessObjectException
    {
        CachedDocumentImpl   doc = null;
        StatementImpl        statement = null;
        Connection           cxn = null;

        try
        {
            cxn = getPeerConnection( this );
            
            statement              = (StatementImpl) cxn.createStatement();
            CachedResultSet []   r = new CachedResultSet[1];
            
            // Must be set before execute so that execute returns a CachedResultSet; otherwise the
            // cast below fails.
            statement.setCachedResultSets( true );

            InputStream [] streams = null;
 
            // A null context means no variable bindings and no input streams.
            if( context != null )
            {
                // Bindings must be set before execute, since the query text refers to them.
                for( Iterator it = context.getBindings(); it.hasNext(); )
                {
                    ExternalVariable e = (ExternalVariable) it.next();
                    
                    statement.setVariable( e.getName().toString(), 
                                           e.getType().toString(), 
                                           e.getValue() );
                }

                final int streamCount = context.getStreamCount();

                // A stream count of zero leaves streams null, so the variant of execute without
                // streams is used.
                if( streamCount > 0 )
                {
                    streams = new InputStream[ streamCount ];

                    for( int i=0; i<streamCount; i++ )
                    {   // the context's streams are InputSourceStreams.
                        // The cast through Object lets this compile. A stream that is not an
                        // InputSourceStream throws ClassCastException at run time, which the catch
                        // below wraps.
                        streams[i] = ((InputSourceStream)(Object)context.getStream(i))
                                      .getSourceStream();
                    }
                }
            }

            if( streams != null )
                r[0] = (CachedResultSet) statement.execute(query, streams);
            else
                r[0] = (CachedResultSet) statement.execute(query);
    
            // Only checked when assertions are enabled; otherwise a null reaches
            // CachedDocumentImpl.
            assert r[0] != null : "Error: the result set should not be NULL.";
 
            // Warnings are logged before the document is built so that logging warnings are
            // reported even if building the document fails.
            for( XQLWarning w = statement.getWarnings(); 
                 w != null; w = w.getNextWarning() )
            {
                sendLogWarning( w, context );
            }
            doc = new CachedDocumentImpl(statement, r[0]);
                    
            if( outputSequenceAnnotation != null )
                doc.applyOutputSequence( outputSequenceAnnotation );
        }
        catch( Exception xe )
        {   // scan the statement warnings for any logging warnings.
            if( statement != null )
            {
                try
                {
                    for( XQLWarning w = statement.getWarnings(); 
                         w != null; 
                         w = w.getNextWarning() )
                    {
                        sendLogWarning( w, context );
                    }
                }
                catch( Exception xexe ) { }
            }
            
            // The statement is closed only on failure; on success the returned document holds it.
            if( statement != null )
            {
                closeStatement( statement );
            }
            throw new BusinessObjectException( xe );
        }
        return doc;
    }

    /**
     * Streams the first result into the handler. The statement and connection are closed before
     * returning, so the document does not hold them.
     */
    public final Document executeQuery( String query, ContentHandler handler )
	throws BusinessObjectException
    {
	assert handler != null : "Error: ContentHandler cannot be null";

        DocumentImpl doc = null;
        
        Statement ps = null;
        Connection cxn = null;
        try
        {
            cxn = getPeerConnection( this );
            ResultSetImpl r[] = new ResultSetImpl[1];
            ps = cxn.createStatement();
            
            r[0] = (ResultSetImpl) ps.execute( query );
    
            assert r[0] != null : "Error: the result set should not be NULL.";
            
            doc = new DocumentImpl( query, this, handler, false );
            
            // An empty result still calls endDocument on the handler.
            if( r[0].next() )
                r[0].process( handler );
            else
                handler.endDocument();
        }
        catch( Exception xe )
        {
            throw new BusinessObjectException( xe );
        }
        finally 
        {
            closeStatement( ps );
            closeConnection( cxn );
        }
        
        return doc;
    }
 
    
    /**
     * Removes the entry, so a warning is returned once; a second call for the same list returns
     * null.
     */
    public final BusinessObjectWarning getListWarning( TypedArrayList l )
    {
        return (BusinessObjectWarning) m_listWarnings.remove( l );
    }

    // Returns the text for use inside a single-quoted XQuery string literal.
    private static String quoteLiteral( String s )
    {
        String v = String.valueOf( s );
        // The capacity is only a starting size; the buffer grows when apostrophes are doubled.
        StringBuffer b = new StringBuffer( v.length() );
        for( int i = 0; i < v.length(); i++ )
        {
            char ch = v.charAt( i );
            if( ch == '\'' )
                b.append( "''" );
            else
                b.append( ch );
        }
        return b.toString();
    }
    
    public final void setValidationEnabled( Collection c, boolean shouldEnable )
    throws BusinessObjectException
    {
        String query;
        
        if( shouldEnable )
            query = m_prepareQuery.prepare( "enable-validation" ); 
        else
            query = m_prepareQuery.prepare( "disable-validation" );
    
        Statement ps  = null;
        Connection cxn = null;

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();
                
                // A null document id gives the URI of the collection itself.
                String docName = constructURI( 
                                     c.getParentDatabase().getId(),
                                         c.getId(), null );
                ps.setVariable( "name", "xs:string", docName );

                // In debug mode the query is run and its results drained so that errors reported
                // inside the results are thrown. Otherwise only executeUpdate runs.
                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                // Warnings are copied onto the collection only after a successful run.
                addWarningToBusinessObject( ps,  c );
            }
            catch( XQLException xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

    public final void setCurrentSession( String id ) 
    throws BusinessObjectException
    {
        synchronized( LOCK_CONNECTION )
        {
            try
            {
                // The session id is stored only after setConnection succeeds, so a failure keeps
                // the previous id.
                setConnection( m_xqlDataSource.getConnection( id ) );
                m_sessionId = id;
            }
            catch( XQLException xe )
            {
                throw new BusinessObjectException( xe );
            }
        }
    }
    
    public final void setDefaultTransactionUsage( boolean shouldUseTransactions )
    throws BusinessObjectException
    {
        // Stored before the lock and even when no connection is open. If setting the isolation
        // level fails, this field still holds the new value.
        m_defaultTransactionUsage = shouldUseTransactions;

        synchronized( LOCK_CONNECTION )
        {
            if( m_xqlConnection != null )
            {
                try
                {
                    // isolation level 2 with transactions, 0 without
                    m_xqlConnection.setTransactionIsolation( 
                        shouldUseTransactions
                          ? 2 
                          : 0  );
                }
                catch( XQLException xe )
                {
                    throw new BusinessObjectException( xe );
                }
            }
        }
    }
 
    /**
     * transactionOp 0 begins, 1 commits and 2 rolls back, all on m_xqlConnection. Any other value
     * does nothing and raises no error. The session must be the one set by setCurrentSession.
     */
    public final void manageTransaction( Session session, int transactionOp ) 
    throws BusinessObjectException
    {
        synchronized( LOCK_CONNECTION )
        {
            try
            {
                switch( transactionOp )
                {
                    case 0:
                        // A session whose id is null throws NullPointerException, which the catch
                        // below does not wrap.
                        if( session.getId().equals( m_sessionId ) )
                            m_xqlConnection.begin();
                        else
                        {
                            throw new BusinessObjectException( 
                                "Session " + 
                                session.getId() + 
                                " is not currently active."                  );
                        }
                        break;
                                                
                    case 1:
                        if( session.getId().equals( m_sessionId ) )
                            m_xqlConnection.commit();
                        else
                        {
                            throw new BusinessObjectException( 
                                "Session " + 
                                session.getId() + 
                                " is not currently active."                  );
                        }
                        break;
                                                
                    case 2:
                        if( session.getId().equals( m_sessionId ) )
                            m_xqlConnection.rollback();
                        else
                        {
                            throw new BusinessObjectException( 
                                "Session " + 
                                session.getId() + 
                                " is not currently active."                  );
                        }
                        break;
                }
            }
            catch( XQLException xe )
            {
                    throw new BusinessObjectException(  xe );
            }
        }
    }

    /**
     * Marshals the word list to XML and passes it as input stream $1 to create-word-list.
     */
    public final void saveWordList( WordList wordList )
    throws BusinessObjectException
    {
        String query;
        PreparedStatement ps  = null;
        Connection cxn = null;
	ByteArrayInputStream bais;
         
        // Marshalling happens before the lock is taken, so a validation or marshalling failure
        // never holds LOCK_CONNECTION.
        try
        {
            StringWriter w = new StringWriter();

            // A WordList that is not an AbstractImpl throws ClassCastException, which is not
            // wrapped.
            WordIndex xmlWordIndex = (WordIndex)
                                     ((AbstractImpl)wordList).getDataObject();

            xmlWordIndex.marshal( w );

            // getBytes uses the platform default charset.
            byte [] b = w.toString().getBytes();
            
            bais  = new ByteArrayInputStream( b );
            
            // Assigned inside the try; both catch blocks throw, so query is always set after it.
            query = "declare namespace root = 'root'; " +
                    "<call-function> " +
                    "  {       root:create-word-list($1)" +
                    "   }</call-function>";
        }
        catch( ValidationException ve )
        {
               throw new BusinessObjectException( 
                             new ValidateFailureException( ve ) );
        }
        catch( MarshalException me )
        {
               throw new BusinessObjectException( 
                             new MarshalFailureException( me ) );
        }

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createPreparedStatement( query );
                // Preserves whitespace inside the word list XML instead of stripping it.
                ps.setQueryOption( QueryOption.XMLSPACE, "preserve" );
                
                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( bais );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( bais );
            }
            catch( XQLException xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }
    

 
    public final String[] getWordListIds() 
    throws BusinessObjectException
    {
        Statement ps   = null;
        Connection cxn = null;
        // This empty array is never returned: it is either replaced by the query result or an
        // exception is thrown.
        String retVal[] = new String[0];

	synchronized( LOCK_CONNECTION )
        {
            // Each word index name becomes the id attribute of an item, so ids come back in query
            // order.
            final String q = "declare namespace x = 'root'; "+
                             "<items> "+
                             "{for $i in x:list-word-lists()/tig:word-index" +
                             "/tig:name return <item id='{$i}' />} "+
                             "</items>";

            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                
                ResultSet rs = ps.execute( q );
                
                Items items = DataObjectFactory.createItems( rs );
                
                logDataObject( q, items );
                
                retVal = new String[ items.getItemCount() ];
                
                for( int i=0; i<items.getItemCount(); i++ )
                {
                    retVal[i] = items.getItem(i).getId();
                }
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }

        return retVal;
    }


    public final void lockDocument( Document document )
    throws BusinessObjectException
    {
        String query;
        Statement ps  = null;
        Connection cxn = null;

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                // The URI is quoted, so an apostrophe in it does not end the string literal.
                query = "declare namespace x = 'root'; " +
                        "<call-function> " +
                        "{ x:lock( xs:string( '" +
                        quoteLiteral( document.getURI() ) +
                        "') ) } " +
                        "</call-function>";
    
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                
                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  document );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }


    /**
     * Same flow as lockDocument, but the query calls unlock and the URI is passed as a plain
     * string literal with no xs:string cast.
     */
    final void unlockDocument( DocumentProxy document )
    throws BusinessObjectException
    {
        String query;
        Statement ps   = null;
        Connection cxn = null;

        StringBuffer buffer = new StringBuffer(
                                   "declare namespace x = 'root'; " );
        buffer.append( "<call-function> "       );
        buffer.append( "{ x:unlock( '"          );
        buffer.append( quoteLiteral( document.getURI() ) );
        buffer.append( "') } "                  );
        buffer.append( "</call-function>"       );

        query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps, document );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
		closeStatement( ps );
		closeConnection( cxn );
            }
        }
    }    

 
    /**
     * The result is labelled with the requested id, not with the name stored in the index.
     */
    public final WordList loadWordList( String wordListId ) 
    throws BusinessObjectException
    {
        Statement ps   = null;
        Connection cxn = null;
        WordListImpl wImpl = null;
                
        StringBuffer buffer = new StringBuffer( 
                                     "declare namespace x = 'root'; " );
        // The namespace prefix is bound only to x, while the path uses tig:, so tig must already
        // be bound in the query's static context.
        buffer.append( "x:list-word-lists()/tig:word-index[tig:name='" );
        buffer.append( quoteLiteral( wordListId )                     );
        buffer.append( "'] "                                          );

        String query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {

            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                // Keeps the word list whitespace as stored.
                ps.setQueryOption( QueryOption.XMLSPACE, "preserve" );
            
                ResultSet rs = ps.execute( query );

                assert rs != null : "Error: the result set should not be NULL.";
                            
                WordIndex wi = DataObjectFactory.createWordList( rs );
                
                logDataObject( query, wi );
                wImpl = new WordListImpl( wordListId );
                wImpl.setDataObject( wi );
                wImpl.setDataManager( this );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
        
        return wImpl;
    }

 
    /**
     * The index function is called in the namespace named by the collection's data source id.
     */
    public final void createDataIndex( NativeCollection c, String nodeId, 
                                       boolean isCanonical )
    throws BusinessObjectException
    {
        String query;
        Statement ps   = null;
        Connection cxn = null;

        String docName = constructURI(
                             c.getParentDatabase().getId(),
                             c.getId(), null );

        StringBuffer buffer = new StringBuffer(
                                  "declare namespace root = '" );
        buffer.append( quoteLiteral( c.getDataSource().getId() ) );
        buffer.append( "'; "                     );
        buffer.append( "<call-function>"         );
        buffer.append( "   {"                    );
        buffer.append( "       root:create-index-by-id( xs:string( '" );
        buffer.append( quoteLiteral( docName ) );
        buffer.append( "') ," );
        buffer.append( "                            xs:int('" );
        // nodeId goes through xs:int, so a value that is not a whole number fails inside the
        // query, not here.
        buffer.append( quoteLiteral( nodeId ) );
        buffer.append( "'), " );
        // "true" or "false" followed by "()" becomes the XQuery call true() or false(). For
        // example, isCanonical = true gives "..., xs:int('7'), true() )".
        buffer.append( Boolean.toString( isCanonical ) );
        buffer.append( "() )" );
        buffer.append( "   }"                    );
        buffer.append( "</call-function>"        );

        query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  c );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

    /**
     * Same form as createDataIndex, with the word list id as a third string argument in place of
     * the boolean.
     */
    public final void createWordIndex( 
                          NativeCollection   c, 
                          String             nodeId, 
                          String             wordListId              )
    throws BusinessObjectException
    {
        String   query;
        Statement ps   = null;
        Connection cxn = null;

        String docName = constructURI(
                             c.getParentDatabase().getId(),
                             c.getId(), null );

        StringBuffer buffer = new StringBuffer( 
                                  "declare namespace root = '" );
        buffer.append( quoteLiteral( c.getDataSource().getId() ) );
        buffer.append( "'; "                     );     
        buffer.append( "<call-function>"         );
        buffer.append( "   {"                    );
        buffer.append( "       root:create-word-index-by-id( xs:string( '" );
        buffer.append( quoteLiteral( docName ) );
        buffer.append( "') ," );
        buffer.append( "                                xs:int('" );
        buffer.append( quoteLiteral( nodeId ) );
        buffer.append( "'), xs:string('" );
        buffer.append( quoteLiteral( wordListId ) );
        buffer.append( "') )" );
        buffer.append( "   }"                    );
        buffer.append( "</call-function>"        );

        query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  c );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

    /**
     * The index is dropped by collection URI and node id, with the same quoting as when it was
     * created.
     */
    public final void deleteIndex( Collection c, String nodeId )
    throws BusinessObjectException
    {
        String query;

        String docName = constructURI(
                             c.getParentDatabase().getId(),
                             c.getId(), null );

        StringBuffer buffer = new StringBuffer(
                                  "declare namespace root = '" );
        buffer.append( quoteLiteral( c.getDataSource().getId() ) );
        buffer.append( "'; "                     );
        buffer.append( "<call-function>"         );
        buffer.append( "   {"                    );
        buffer.append( "       root:drop-index-by-id( xs:string( '" );
        buffer.append( quoteLiteral( docName ) );
        buffer.append( "') ," );
        buffer.append( "                            xs:int( '");
        buffer.append( quoteLiteral( nodeId ) );
        buffer.append( "' ) )" );
        buffer.append( "   }"                    );
        buffer.append( "</call-function>"        );

        query = buffer.toString();

        synchronized( LOCK_CONNECTION )
        {
            // Declared inside the lock, unlike the other methods; the effect is the same because
            // finally closes both.
            Statement        ps   = null;
            Connection       cxn  = null;

            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  c );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

   
    /**
     * Returns one SQLTable per name reported by the data source. The list is empty if the function
     * reports none.
     */
    public final TypedArrayList getSQLTables( SQLDataSource s )
    throws BusinessObjectException
    {
        TypedArrayList retVal = new TypedArrayList( SQLTable.class );
        Statement ps  = null;
        Connection cxn = null;
        String query;
 
        StringBuffer buffer = new StringBuffer(
                                  "declare namespace ns = '" );
        // The data source id is used as the namespace URI, so the function called is the one of
        // that data source.
        buffer.append( quoteLiteral( s.getId() ) );
        buffer.append( "' ; " );
        buffer.append( "<call-function>" );
        buffer.append( "   {"                    );
        buffer.append( "       ns:list-tables-and-views()" );
        buffer.append( "   }" );
        buffer.append( "</call-function>"        );
        
        query = buffer.toString();
        
	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                
                ResultSet r = ps.execute( query );
                
                CallFunction c = 
                             DataObjectFactory.createSQLTableCallFunction( r );
                
                logDataObject( query, c );

                
                TableAndViewNames t = c.getTableAndViewNames();
                Name n[] = t.getName();

                for( int i = 0; i < n.length; i++ )
                {
                    String name   = n[i].getContent();
                    // Any entry not marked as a view is reported as a table.
                    String type   = n[i].getIsView() ? "view" : "table";
                    String schema = n[i].getTableSchema();
                    
                    SQLTable table = new SQLTable(name, type, s, schema, this);
                    
                    retVal.add( table );
                }
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
        return retVal;
    }


    /**
     * m_logWriter is static, so the new writer applies to all instances, while m_marshaller
     * belongs to this instance only.
     */
    public final void setLogPrintWriter( PrintWriter p )
    {
        synchronized( LOCK_LOGWRITER )
        {
            m_logWriter = p;
            
            try
            {
                // If this throws, the writer has already been replaced but the marshaller keeps
                // its previous value.
                m_marshaller = new Marshaller( m_logWriter );
            }
            catch( IOException ioe )
            {
                System.err.println( 
                    "Warning: Unable to print debugging for admin data: " +
                    ioe );
            }
        }
    }
    
        
}
