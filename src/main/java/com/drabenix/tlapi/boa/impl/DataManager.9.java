package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.server.NoSuchSessionException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.ntask.Worker;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceByPass;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DataManager
    implements DataManagerConstants
{
    /********************
      *    C O N S T A N T S
      ********************/
    private static final boolean[] LOCK_CONNECTION = new boolean[0];


    /********************
      *    V A R I A B L E S
      ********************/

    /* The data source to use to create connections. */
    private DataSource m_xqlDataSource;

    /* The connection to the XQL server. */
    private Connection m_xqlConnection;

    /** The list of private connections to the same server. */
    private final Vector _CXN_Library;

    /** TEST CONNECTED */
    private static PreparedStatement CONNECTION_TEST;

    /** THE WORKER ID */
    private static int WORKER_ID = 0;

    /** Document Query Options */
    private final static String[] QO_LIST;


    /********************
     *      M E T H O D S
     ********************/
    private static void addWarningToBusinessObject(
                            final Statement statement,
                            BusinessObject object)
        throws XQLException
    {
        // When the statement has no warning, the object's warning is cleared, so it always
        // reflects the latest statement only.
        final XQLWarning warning = statement.getWarnings();
        if (warning != null)
        {
            object.setWarning(new BusinessObjectWarning(warning));
        } else
        {
            object.setWarning(null);
        } // fi
    } // addWarningToBusinessObject()


    /** Parses a data stream for a list of Document objects. */
    private static List parseDocumentListStream(
                            final ResultSet resultSet,
                            final DocumentListContentHandler contents)
        throws BusinessObjectException
    {
        try
        {
            // An empty result set is reported as ResultNotReturnedException. It is wrapped in a
            // BusinessObjectException like any other failure.
            if (!resultSet.next())
            {
                throw new ResultNotReturnedException();
            } // fi

            // Read data stream with content handler and get back the
            // Document List wrapped with the Returned Data //
            resultSet.process(contents);

        } catch (Exception x)
        {
            // Every failure, including parse and handler errors, reaches the caller as a
            // BusinessObjectException.
            throw new BusinessObjectException(x);

        } // yrt

        // The list was filled by the handler during process(). A handler of type 0 holds one proxy
        // per element with an id attribute.
        return contents.getData();
    } // parseDocumentListStream(...)

    /** Parses a data stream for a list of Document objects. */
    private TypedArrayList parseDocumentListStream(
                            final ResultSet resultSet,
                            final Collection parent,
                            final DataManager manager)
        throws BusinessObjectException
    {
        try
        {
            final TypedArrayList documentList =
                        new TypedArrayList(Document.class);
            // Read data stream //
            final ContentHandler handler = new DocumentListContentHandler(
                                                    documentList, parent, manager, 0);
            // With processor type 0 each element carrying an id attribute becomes a DocumentProxy
            // in documentList.
            resultSet.process(handler);
            return documentList;
        } catch (Exception x)
        {
            throw new BusinessObjectException(x);
        } // yrt
    } // parseDocumentListStream(...)

    /** Parses a data stream for a list of Document objects. */
    private TypedArrayList parseDocumentListStream(
                            final InputStream stream,
                            final Collection parent,
                            final DataManager manager)
        throws BusinessObjectException
    {
        try
        {
            final TypedArrayList documentList =
                        new TypedArrayList(Document.class);

            // Read data stream //
            ContentHandler handler = new DocumentListContentHandler(
                                        documentList, parent, manager, 0);

            // This path uses a plain Xerces SAX parser. Only the standard ContentHandler callbacks
            // are invoked on the handler, and no binary() call comes from this path.
            SAXParser parser = new SAXParser();
            parser.setContentHandler(handler);
            InputSource source = new InputSource(stream);
            parser.parse(source);
            return documentList;
        } catch (Exception x)
        {
            throw new BusinessObjectException(x);
        } // yrt
    } // parseDocumentListStream(...)


    /** Returns the given URL up to and including its last slash. */
    private static String getPathToURL(final String urlStr)
    {
        int lastSlash = urlStr.lastIndexOf('/');
        return (lastSlash > -1 ? urlStr.substring(0, lastSlash + 1) : urlStr);
    } // getPathToURL(...)

    /**
     * Used to establish a connection with a newly constructed DataManager.
     *
     * @param enclosingDM Enclosing DataManager that is creating a new Connection.
     * @return A usable connection.
     */
    private static Connection getPeerConnection(
                                    final DataManager enclosingDM)
        throws BusinessObjectException
    {
        Connection cxn;
        // The class-wide LOCK_CONNECTION monitor is held for the whole wait, up to 90 seconds.
        // Peer connections are therefore opened one at a time across all DataManager instances,
        // and never while a DMWorker is reading streams, since DMWorker.execute holds the same
        // monitor.
        synchronized(LOCK_CONNECTION)
        {
            // Check //
            if (enclosingDM == null)
            {
                throw new BusinessObjectException(new NoSuchSessionException());
            } // fi

            // Start the time-out clock //
            long startTime = System.currentTimeMillis();
            long waitTime = /* Default=90 */ 90000L;

            /** Local LOCK */
            final boolean[] LOCK = { true };

            /**
             * The connection is opened in a separate thread.
             */
            ConnectionDelegate connector =
                    new ConnectionDelegate(LOCK, enclosingDM);
            // The connection is opened on its own thread so the caller can bound the wait. After a
            // timeout that thread keeps running, and any connection it later opens is not returned
            // here.
            new Thread(connector).start();

            // Keep trying until time-out (90 seconds Default) or until existing connection is established //
            for (cxn = null;
                 cxn == null;
                 cxn = connector.getConnection())
            {
                // Check for time-out before trying to connect //
                if (lapsed(startTime) >= /* DEFAULT=90 */ 90000L)
                {
                    throw new BusinessObjectException(
                                    "Unable to connect to server.");
                } // fi

                /** Determine remaining time to wait */
                long remainingTime= /* DEFAULT=90 */ 90000L - lapsed(startTime);

                // Wait //
                try
                {
                    synchronized(LOCK)
                    {
                        // The wait is skipped once the delegate has finished. A wakeup, timeout or
                        // interrupt just goes back to the loop, which reads the result again and
                        // checks the 90 second limit.
                        if (LOCK[0]) LOCK.wait(remainingTime);
                    } // fi
                } catch (InterruptedException x) { }

            } // rof
        } // cosnync

        return cxn;
    } // getPeerConnection(...)

    /**
     * Sets the connection to the server and, if connected, prepares the
     * statement used to test the session.
     *
     * @param connection Connection to the server
     */
    private void setConnection(Connection connection)
        throws XQLException
    {
        // Set Connection //
        m_xqlConnection = connection;

        // If connected, then ... //
        if (m_xqlConnection != null)
        {
            // Prepare if Connected -- used to indicate the existance of the session //
            CONNECTION_TEST = m_xqlConnection.createPreparedStatement("true()");
        } // fi
    } // setConnection(...)


    /**
     * Determine time passed since the provided time .
     *
     * @param fromTime reference to compare 'now' to.
     * @return the time between 'now' and the specified millisecond.
     */
    private static long lapsed(final long fromTime)
    {
        return (System.currentTimeMillis()-fromTime);
    } // lapsed()


    /**
     * Obtains a copy of the list of supported query options.
     *
     * @return with supported query options.
     */
    public static final String[] getQueryOptionList()
    {
        // A copy is returned so callers cannot change the shared static list.
        return (String[])(QO_LIST.clone());
    } // getQueryOptionList()


    /********************
      *   I N N E R   C L A S S E S
      ********************/

    /** Retrieves the document streams for a result set while holding the connection lock. */
    private final class DMWorker implements Worker
    {
        final ResultSet m_results;
        final HashMap m_context;
        Connection m_cxn;

        /** Constructor */
        DMWorker(ResultSet rs, HashMap context, Connection cxn)
        {
            m_results = rs;
            m_context = context;
            m_cxn = cxn;
        } // constructor()

        public void execute()
        {
            Thread.currentThread().setName("DataManagerWorker[" + WORKER_ID + "]");
            // Stream retrieval runs under the class-wide connection monitor, so it never overlaps
            // a peer connection being opened or another worker.
            synchronized(LOCK_CONNECTION)
            {
                try
                {
                    getDocumentStreams(m_results, m_context, m_cxn);
                } catch (BusinessObjectException x)
                {
                    // execute() declares no checked exceptions, so a retrieval failure is rethrown
                    // unchecked. The finally block still closes the results.
                    throw new RuntimeException(x);
                } finally
                {
                    try
                    {
                        // The result set is closed whether retrieval succeeded or not. A failure
                        // to close is ignored, so it cannot hide the original exception.
                        m_results.close();
                    } catch (XQLException e) {}
                } // yrt
            } // synchronized(LOCK_CONNECTION)
        } // execute()
    } // class DMWorker

    /** Collects function descriptions (attributes, namespace and description) from the XML stream. */
    private final class JFPipe extends OutputSequenceByPass
    {
        HashMap _function;
        int _type;

        final char[] TAG_FUNCTION    = new char[]{'f', 'u', 'n', 'c', 't', 'i', 'o', 'n'};
        final char[] TAG_DESCRIPTION = new char[]{'d', 'e', 's', 'c', 'r', 'i', 'p', 't', 'i', 'o', 'n'};

        final int IDX_FUNCTION    = 0;
        final int IDX_DESCRIPTION = 1;

        final StringBuffer buffer = new StringBuffer();
        final TypedArrayList store = new TypedArrayList(HashMap.class);

        /** Constructor */
        public JFPipe(){}

        /** Overriding StoreElement(...) handler */
   	    public void storeElement(
                            int nodeID,
                            CharArrayReference prefix,
                            QName name,
                            int depth,
                            ElementAnnotation annotation,
                            boolean isNil)
   	    {
            char[] localName = name.getLocalName().getArray();

            // A <function> element starts a new map. Elements other than function and description
            // leave _type unchanged, so later attributes and text are routed by the last
            // recognized tag.
            if (Arrays.equals(localName, TAG_FUNCTION))
            {
                _type = IDX_FUNCTION;
                _function = new HashMap();
            }
            else if (Arrays.equals(localName, TAG_DESCRIPTION)) _type = IDX_DESCRIPTION;
        } // storeElement()
        
        /** Overriding StoreAttribute(...) handler */
        public void storeAttribute(
                        int nodeID,
                        CharArrayReference prefix,
                        QName name,
                        CharArrayReference value,
                        int depth,
                        TypeAnnotation annotation,
                        AttributeMarkup markup,
                        boolean complete)
        {
            switch (_type)
            {
                case IDX_FUNCTION :
                    processAttributeFunction(name, value);
                    break;

                case IDX_DESCRIPTION : break;

                default : break;
            } // hctias
        } // storeAttribute()

        /** Overriding StoreNamespace(...) handler */
        public void storeNamespace(
                        int nodeID,
                        CharArrayReference prefix,
                        CharArrayReference namespaceURI,
                        int depth,
                        AttributeMarkup attributeMarkup,
                        boolean complete)
            throws ChainableException
        {
            // Put namespace URI and prefix info in the namespace map //

                if(_function != null){
                // A namespace declaration is written into the current function map, and a later
                // one replaces it. Declarations seen before the first <function> are dropped.
                _function.put("namespaceURI",namespaceURI.toString());
                _function.put("prefix",prefix.toString());
            }
        }    
        
        /** Overriding StoreText(...) handler */
        public void storeText(int nodeID, CharArrayReference reference, int depth, boolean complete)
        {
            switch (_type)
            {
                case IDX_DESCRIPTION : processTextDescription(reference, complete); break;
                default : break;
            } // hctias
        } // storeText(...)

        /** Process Attribute values of <function> in the XML stream */
        private void processAttributeFunction(QName name, CharArrayReference reference)
        {
            String node_name = name.getLocalName().toString();
            String ref_str = reference.toString();

            // The map is added to the store when its name attribute arrives. Later puts, such as
            // the description and namespace, still reach it through the same reference. A function
            // without a name attribute is never stored.
            if(node_name.equals("name"))
                store.add(_function);
            
            _function.put(node_name, ref_str);
        } // processAttributeFunction(...)

        /** Process Value for <description> in the XML stream */
        private void processTextDescription(CharArrayReference reference, boolean complete)
        {
            // Text may arrive in several chunks. They are collected until the last one, then
            // stored and the buffer is cleared for the next description.
            buffer.append(reference);
            if (complete)
            {
                _function.put("description", buffer.toString());
                buffer.delete(0, buffer.length());
            } // fi
        } // processTextDescription(...)

        /** Allows to retrieve stored objects */
        public TypedArrayList getStore(){ return store; }
    } // class JFPipe
    
    
    /** Collects replication server information (id, ip, port, time offset) from the XML stream. */
    private final class ReplicationRel extends OutputSequenceByPass
    {
        Map _replicationInfo;
        int _type;

        final char[] TAG_NEW_REL     = new char[]{'r','e','l','a','t','i','o','n','s','h','i','p','-','d','a','t','a'};
        final char[] TAG_SERVER      = new char[]{'t','l','s','e','r','v','e','r'};
        final char[] TAG_IPADDRESS   = new char[]{'i','p','a','d','d','r','e','s','s'};
        final char[] TAG_PORT        = new char[]{'p','o','r','t'};
        final char[] TAG_TIMEOFFSET  = new char[]{'t','i','m','e','o','f','f','s','e','t'};


        final int IDX_NEW_REL    = 0;
        final int IDX_SERVER     = 1;
        final int IDX_IPADDRESS  = 2;
        final int IDX_PORT       = 3;
        final int IDX_TIMEOFFSET = 4;


        final StringBuffer buffer = new StringBuffer();

        final TypedArrayList store = new TypedArrayList(HashMap.class);

        /** Constructor */
        public ReplicationRel(){}

        /** Overriding StoreElement(...) handler */
   	    public void storeElement(
                            int nodeID,
                            CharArrayReference prefix,
                            QName name,
                            int depth,
                            ElementAnnotation annotation,
                            boolean isNil)
   	    {
            char[] localName = name.getLocalName().getArray();

            if(Arrays.equals(localName,TAG_NEW_REL)){
                _type = IDX_NEW_REL;
            }else if(Arrays.equals(localName,TAG_SERVER)){
                _type = IDX_SERVER;  
                // Each <tlserver> gets a new map, added to the store at once so that the following
                // ip, port and timeoffset elements fill it.
                _replicationInfo = new HashMap();  
                store.add(_replicationInfo);                          
            }else if(Arrays.equals(localName,TAG_IPADDRESS)){
                _type = IDX_IPADDRESS;                           
            }else if(Arrays.equals(localName,TAG_PORT)){
                _type = IDX_PORT;                            
            }else if(Arrays.equals(localName,TAG_TIMEOFFSET)){
                _type = IDX_TIMEOFFSET;                         
            }
            
            
            
        } // storeElement()
        
        /** Overriding StoreAttribute(...) handler */
        public void storeAttribute(
                        int nodeID,
                        CharArrayReference prefix,
                        QName name,
                        CharArrayReference value,
                        int depth,
                        TypeAnnotation annotation,
                        AttributeMarkup markup,
                        boolean complete)
        {
            switch (_type)
            {
                case IDX_SERVER    :  processAttributeServer(name,value);  break;
                default : break;
            } // hctias
        } // storeAttribute()

        
        /** Overriding StoreText(...) handler */
        public void storeText(int nodeID, CharArrayReference reference, int depth, boolean complete)
        {
            switch (_type)
            {
                // The text of <tlserver> itself becomes the server's "id", collected across chunks
                // like the function descriptions.
                case IDX_SERVER      : processTextDescription(reference, complete); break;
                // Each text callback replaces the stored value. If the text comes in several
                // chunks, only the last one remains.
                case IDX_IPADDRESS   : _replicationInfo.put("ip",reference.toString());break;
                case IDX_PORT        : _replicationInfo.put("port",reference.toString());break;
                case IDX_TIMEOFFSET  : _replicationInfo.put("timeoffset",reference.toString());break;
                default : break;
            } // hctias
        } // storeText(...)

        
        /** Process Attribute values of <tlserver> in the XML stream */
        private void processAttributeServer(QName name, CharArrayReference reference)
        {
            String node_name = name.getLocalName().toString();
            String ref_str = reference.toString();
            // Every attribute of <tlserver> is stored under its local name in the current server
            // map.
            _replicationInfo.put(node_name, ref_str);
        } // processAttributeServer(...)

        /** Process text of <tlserver> in the XML stream as its id */
        private void processTextDescription(CharArrayReference reference, boolean complete)
        {
            buffer.append(reference);
            if (complete)
            {
                _replicationInfo.put("id", buffer.toString());
                buffer.delete(0, buffer.length());
            } // fi
        } // processTextDescription(...)

        
        
        /** Allows to retrieve stored objects */
        public TypedArrayList getStore(){ return store; }
    }
    
    
    /**
     * ContentHandler implementation that properly sets the DataStream for each
     * Document node within the stream.  Lazy evaluation of the DateStream allows
     * the entire DocumentList to be corrected -- possible errors when retrieving
     * the DataStream can therefore be rolled back much more easily.
     */
    private final class DocumentListContentHandler
		implements XQueryContentHandler
    {
        /******************
          *  V A R I A B L E S
          ******************/
        private final List m_documentList;
        private final Collection m_parent;
        private final DataManager m_manager;
        private ByteArrayOutputStream m_buffer;

        private String m_id;

        private int m_size = 0;
        private DataReport.ErrorReport m_report;
        private final int m_processorType;


        /******************
          *  C O N S T R U C T O R
          ******************/
        /**
         * Instantiates the DocumentList content handler with the manager that
         * can extract the DataStream connection.
         *
		 * @param list List of parsed Document objects.
         * @param manager DataManager
         */
        private DocumentListContentHandler(final List list,
                                           final Collection parent,
                                           final DataManager manager,
                                           final int processorType)
        {
            m_documentList = list;
            m_parent = parent;
            m_manager = manager;
            m_processorType = processorType;

            // Only processor type 2 receives binary content, so only it gets a buffer.
            switch(m_processorType)
            {
                case 2: m_buffer = new ByteArrayOutputStream();break;
                default: break;
            }
        } // method


        /******************
          *  M E T H O D S
          ******************/
        /** empty */
        public void setDocumentLocator(final Locator locator) { }

        /** empty */
        public void startDocument() { }

        /** empty */
        public void endDocument() { }

        /** empty */
        public void startPrefixMapping(String prefix, String uri) { }

        /** empty */
        public void endPrefixMapping(String prefix) { }

        /** Buffers binary content and, when complete, adds it to the list as a Document. */
        public void binary(final String contentType, byte[] data, int offset, int count, boolean complete) throws SAXException
        {
            try
            {
                // Store in the buffer //
                m_buffer.write(data);

                // Complete //
                if (complete)
                {
                    // Write Remainder //
                    m_buffer.write(data);
                    final byte[] dataStore = m_buffer.toByteArray();

                    // Create a Document Substitute //
                    ByteArrayInputStream resultStream = new ByteArrayInputStream(dataStore);

                    // Convert data into Document - Created incomplete... //
                    boolean isEmpty = resultStream.available() == 0;

                    DocumentImpl document = new DocumentImpl(m_id, m_parent, m_manager, isEmpty);

                    // Attach the data stream //
                    DocumentInputStream stream = new DocumentInputStream(resultStream);
                    document.setDataStream(stream);
                    document.setBinary(false);

                    // Add the completed document to the document list //
                    m_documentList.add(document);
                } // fi

            } catch (IOException iox)
            {
                // The raw chunk is logged before the error is rethrown. ContentHandler callbacks
                // can only throw SAXException, so the cause is wrapped.
                m_manager.logResults(iox.getMessage(), data);
                throw new SAXException(iox);
            } catch (BusinessObjectException box)
            {
                m_manager.logResults(box.getMessage(), data);
                throw new SAXException(box);
            } // yrt

        } // binary(...)

        /** empty */
        public void atomicValue(final String prefix, final Object data) { }

        /** Dispatches the element to the processor selected for this handler. */
        public void startElement(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            // Type 0 builds proxies from id attributes, type 1 from bulk query success/failure
            // elements, and type 2 records ids for streamed binary content. Other types ignore
            // elements.
            switch(m_processorType)
            {
                case 0: processDocumentList(nameSpaceURI, localName, qName, attr);break;
                case 1: processBulkQuery(nameSpaceURI, localName, qName, attr); break;
                case 2: processBulkQueryStream(nameSpaceURI, localName, qName, attr); break;
                default: break;
            }
        } // startElement

        public void processBulkQuery(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            // <get-documents-stream> - URI(S) RECEIVED FROM SERVER //
            // ADDED TO COMPLETION EVENT //
            int len = attr.getLength();
            
            // Give attributes without a namespace URI an empty one //
            for (int i = 0; i < len; i++) {
                // Null attribute URIs are set to "" so that the getValue("", ...) lookups below
                // find them. The cast requires the parser to pass an AttributesImpl.
                if (attr.getURI(i)==null) ((AttributesImpl)attr).setURI(i,"");
            }

            // Only named elements with attributes //
            if (localName != null && localName.length() > 0 && attr.getLength() > 0)
            {
                final String uri = attr.getValue("","uri");
                final String id = uri.substring(uri.lastIndexOf('/') + 1);
                if ("failure".equals(localName))
                {
                    /*
                     *
                     *     INFO:   <failure uri="xql://localhost/documents/dm1_000001"/>
                     * MOVED TO: DataReport
                     *
                     */
                    final ResultNotReturnedException noResult =
                                        new ResultNotReturnedException();
                    noResult.setArguments(uri);

                    // Keep in task order //
                    final Integer index = Integer.valueOf(attr.getValue("", "index"));
                    getErrorReport().addErrorAtIndex(noResult, index);
                    // A placeholder keeps list positions aligned with tasks. A failure adds
                    // Boolean.FALSE here and a success adds a proxy.
                    m_documentList.add(Boolean.FALSE);

                } else if ("success".equals(localName))
                {
                    /*
                     *
                     *        INFO:  <success uri="xql://localhost/documents/dm1_000002"/>
                     * MOVED TO RESULT: DocumentProxy
                     *
                     */
                    final DocumentProxy proxy = new DocumentProxy(id, m_parent, false, "true");
                    proxy.setDataManager(m_manager);
                    m_documentList.add(proxy);

                } // fi
            } // fi
        } // processBulkQuery(...)

        public void processBulkQueryStream(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            // <get-documents-stream> - URI(S) RECEIVED FROM SERVER //
            // ADDED TO COMPLETION EVENT //

            // Give attributes without a namespace URI an empty one //
            int len = attr.getLength();
            for (int i = 0; i < len; i++)
            {
                if (attr.getURI(i)==null) ((AttributesImpl)attr).setURI(i,"");
            } // rof

            // Only named elements with attributes //
            if (localName != null && localName.length() > 0 && attr.getLength() > 0)
            {
                final String uri = attr.getValue("","uri");
                final String id = uri.substring(uri.lastIndexOf('/') + 1);
                if ("failure".equals(localName))
                {
                    final ResultNotReturnedException noResult =
                                        new ResultNotReturnedException();
                    noResult.setArguments(uri);
                    // In stream mode a failure adds null as its placeholder. A success adds its
                    // document only later, when binary() sees the complete content.
                    m_documentList.add(null);

                    // Keep in task order //
                    final Integer index = Integer.valueOf(attr.getValue("", "index"));
                    getErrorReport().addErrorAtIndex(noResult, index);
                } else if ("success".equals(localName))
                {
                    // Remember the id for the binary content that follows //
                    m_id = id;
                } // fi
            }  // fi
        } // processBulkQueryStream(...)

        /** Ignored -- not really needed */
        public void endElement(final String namespace, final String name, final String prefix)
        {
            switch (m_processorType)
            {
                default: break;
            } // hctiws
        } // endElement

        public void processDocumentList(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            if (attr != null)
            {
                for (int i=0; i<attr.getLength(); i++)
                {
                    // Only the first attribute whose local name is id is used, and the return
                    // limits each element to one proxy. Elements without an id add nothing.
                    if (attr.getLocalName(i).equals("id"))
                    {
                        final String uri = attr.getValue(i);
                        final String id = uri.substring(uri.lastIndexOf('/') + 1);

                        // Create a Document Substitute //
                        final DocumentProxy proxy = new DocumentProxy(id, m_parent, false, Boolean.TRUE.toString());
                        proxy.setDataManager(m_manager);
                        m_documentList.add(proxy);
                        return;
                    }
                }
            } // fi
        } // processDocumentList(Atts)

        /** empty */
        public void endBulkQueryStream(final String namespaceURI, final String localName, final String qName) { }

        /** empty */
        public void characters(final char[] ch, final int start, final int length) { }

        /** empty */
        public void ignorableWhitespace(final char[] ch, final int start, final int length) { }

        /** empty */
        public void processingInstruction(String target, String data) { }

        /** empty */
        public void skippedEntity(String name) { }

        /** lazy initializer */
        public final DataReport.ErrorReport getErrorReport()
        {
            // The report is created on first use, so it stays null until a failure is filed or a
            // caller asks for it.
            if (m_report == null)
            {
                m_report = new DataReport.ErrorReport();
            }
            return m_report;
        }

        /** Returns the list of parsed documents */
        public final List getData() { return m_documentList; }
        public final int size() { return m_size; }
        void setSize(int x_size) { m_size = x_size; }
    } // class


    /**
     * Processes the delegate thread.
     */
    private static final class ConnectionDelegate
        implements Runnable
    {
        /****************************
         *  V A R I A B L S
         ****************************/

        /** The connection established for the new data connection. */
        private Connection _cxn = null;

        /** Errors while connecting */
        private Exception ERROR = null;

        /** Enclosing DataManager */
        private DataManager _enclosingDM;

        /** Lock shared with the calling thread */
        final boolean[] LOCK;

        /********************
         *  C O N S T R U C T O R
         ********************/

        /**
         * Only the Constructor has access to the lock for this
         * connection delegate.
         */
        ConnectionDelegate(final boolean[] callingLock,
                           final DataManager enclosingDM)
        {
            LOCK = callingLock;
            _enclosingDM = enclosingDM;
        } // constructor()


        /****************************
         *   I M P L E M E N T S  --  R U N N A B L E
         ****************************/

        /** Opens a new connection and tests the session. */
        public void run()
        {
            ResultSet r = null;
            try
            {
                // Create the new Connection //
                final Connection cxn = _enclosingDM.m_xqlDataSource.getConnection();

                // Process authentication by testing connection //
                try
                {
                    // TEST THE CONNECTION //
                    r = CONNECTION_TEST.execute();

                    // Look for error //
                    if (!r.next()) throw new NoSuchSessionException();

                } catch (XQLException x)
                {
                    throw new NoSuchSessionException();
                } // yrt

                // (RE)SET OUT CONNECTION //
                setConnection(cxn, null);
                while (r.next()); // EXHAUST
            } catch (Exception x)
            {
                // Any failure, including the session test, is posted through setConnection. The
                // waiting caller is then woken and receives it from getConnection().
                setConnection(null, x);
            } finally
            {
                try
                {
                    if (r != null) r.close();

                } catch (XQLException e) {}
            }
        } // Runnable.run()

        /**
         * Sets the current connection.
         *
         * @param cxn The connection established for the new data connection.
         * @param error The error while connecting, or null.
         */
        private void setConnection(
                      final Connection cxn,
                      final Exception error)
        {
            synchronized(LOCK)
            {
                // The done flag is cleared before notifyAll so that waiters re-checking LOCK[0]
                // stop waiting. This happens on both the success and the error path.
                LOCK[0] = false;
                if (error == null)
                {
                    _cxn = cxn;
                    try
                    {
                        // Copy the current transaction isolation option //
                        _cxn.setTransactionIsolation(
                                _enclosingDM.m_xqlConnection.getTransactionIsolation());

                        // Log the connection //
                        _enclosingDM._CXN_Library.add(new WeakReference(_cxn));

                    } catch (XQLException x)
                    {
                        _cxn = null;
                        ERROR = x;
                    }

                } else
                {
                    // The stack trace is printed, then the error is kept for getConnection() to
                    // rethrow.
                    error.printStackTrace();
                    ERROR = error;
                } // fi

                // NOTIFY WAITING THREADS //
                LOCK.notifyAll();
            } // synchronized(LOCK)
        }  // setConnection()

        /**
         * Gets the current connection -- Returns null if not yet connected.
         *
         * @return The connection established for the new data connection.
         */
        private Connection getConnection()
            throws BusinessObjectException
        {
            synchronized(LOCK)
            {
                // A recorded error takes precedence. Once it is set, every later call throws, even
                // if a connection had been stored.
                if (ERROR != null)
                {
                    throw new BusinessObjectException(ERROR);
                }

                final Connection cxn = _cxn;

                // NOTIFY WAITING THREADS //
                LOCK.notifyAll();

                return cxn;

            } // synchronized(LOCK)
        }

    } // class ConnectionDelegate

} // class DataManager
