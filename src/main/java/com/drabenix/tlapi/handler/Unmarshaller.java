package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.xml.io.Marshalling;

import java.io.IOException;
import java.io.InputStream;

/**
* Deserializes objects from a PD stream.
*/
public class Unmarshaller
{
    /**
    * Constants.
    */
    private static final int HEADER_SIZE = 14;
    /**
     * This is the size of each read window. Logical offsets passed to the listener are relative to
     * one window.
     */
    private static final int STREAM_BUFFER_SIZE = 4096;
    
    /**
    * The input stream.
    */
    protected InputStream m_inputStream;
    
    /**
    * Flag indicating whether the stream has been validated.
    */
    protected boolean m_isValidated;
    
    /**
    * The stream buffer.
    */
    protected byte[] m_stream;
    
    /**
    * The stream buffer read offset.
    */
    protected int m_offset;
    
    /**
    * The total stream buffer size.
    */
    protected int m_length;
    
    /**
    * Flag indicating that all objects have been unmarshalled.
    */
    protected boolean m_isDone;
    
    /**
    * Flag indicating that the unmarshalling is completed.
    */
    protected boolean m_isCompleted;
    
    /**
    * Count of current outstanding references to m_stream.
    */
    protected int m_referenceCount;
    
    /**
    * String buffer.
    */
    protected UnsyncByteBuffer m_stringBuffer;
    
    /**
    * The string encoding specified by the parser.
    */
    protected String m_encoding; 
    
    /**
    * ByteBuffers
    */
    protected Stack m_buffers;
    
    /**
    * Local name table.
    */
    protected NameTable m_nameTable;
    
    /**
    * the global id
    */
     private long               m_instanceId;
    
     /** The streamListener */
     private StreamListener     m_streamListener;

     /** Flag indicating that the node type is a streamed node type.
     */
     private boolean            m_isStreamed;
     
    /**
      * Flag indicating whether the current packet is a node packet.
      */
       private boolean m_nodeSeen;
        
      /** Compensation offset between the stream buffer and the LogicalStream
      * buffer.  This indicates the number of bytes to add to the stream 
      * buffer offset to indicate the Unmarshaller's logical offset of the
      * next stream buffer byte to be read.
      */
      private int      m_shiftedStreamOffsetAdjustment;
        
      /** The logical length of the current node (ie NodePacket).  This value
      * could be zero if the node length valued is not available or if the
      * current node packet being parsed starts after an OnNodeOnStreamEdge event.
      */
      private int      m_logicalNodeLength;
        
       /** The logical offset of the start of the current node element relative
      * to the entire input stream.
      */
      private int      m_logicalStartingOffsetOfNode;
        
      /** The logical offset of the start of the current node packet (ie within
      * the current read buffer).
      */
      private int      m_logicalStartingOffsetOfNodePacket;
        
      /** The logical length of the current read buffer.
      */
      private int      m_logicalStreamWindowLength;
        
      /** Flag for readDocument that determines if a valid root element was 
      * constructed.
      */
      private boolean  m_needRootElementForDocument = false;
      /**
       * This is set once the document's level-0 root has been read, so a further level-0 element
       * starts a new node. next() clears both flags whenever it finds another node.
       */
      private boolean  m_rootElementForDocumentRead = false;
     /**
      * Constructs a new instance of the unmarshaller.
      *
      * @param  inputStream    the data input stream.
      */
    public Unmarshaller (InputStream inputStream)
    {
    	// Each unmarshaller built this way gets its own empty name table.
    	this(inputStream, new NameTable());
    }
    
    /** 
     * Constructs a new instance of the unmarshaller with a specified global name table.
     * @param   inputStream     the data input stream.
     * @param   nameTable       the global name table.
     */
    public Unmarshaller (InputStream inputStream, NameTable nameTable)
    {
        assert nameTable != null : "Unmarshaller(): nameTable is null.";
        
        m_inputStream   =   inputStream;
        m_buffers       =   new Stack();
        m_stringBuffer  =   new UnsyncByteBuffer();
        m_stream        =   new byte[STREAM_BUFFER_SIZE];
        m_offset        =   0;
        m_length        =   0;
        m_nameTable     =   nameTable;
        // The null listener lets every callback be made without a null check. register() keeps
        // that true.
        m_streamListener = NullStreamListener.getInstance();        
        m_logicalStartingOffsetOfNodePacket = 0;
    }
    
    /**
    * Unmarshals the next object from the serializer stream.
    * This allows unmarshallers to be utilized for skipping
    * around in a stream rather than simply reading the whole
    * stream into memory. Each unmarshaller can thus read
    * one object from the stream and then invoke next to
    * continue reading the stream.
    *
    * @return Whether the next unmarshall is allowed.
    * @exception IOException Thrown if the unmarshall fails.
    */
    public boolean next ()
    throws IOException
    {
        // The header is checked only once per stream, before the first node.
        if (! m_isValidated)
        {
            validateHeader();
            m_isValidated = true;
        }
        
        // Whatever is left of the current object is skipped up to its end marker before another
        // node is looked for.
        skipAll();
        
        // this will only occur when this is the first time through
        // next() and it hasn't been setup yet...
        if(m_offset >= m_length)
            stream(false);
			
		// A node is available only if bytes remain. At end of input m_length is -1.
		boolean hasNext = (m_offset < m_length);
		if(hasNext)
		{
			// The stream will now be looking at the start of a new node.
			// Therefore, any root elements previously seen will no longer
            // be pertinent (See readDocument()).			
            m_needRootElementForDocument = false;
            m_rootElementForDocumentRead = false;		     	
		    	m_streamListener.onNext();
			}
		
		return hasNext;
    }
    
    /**
    * Unmarshalls the contents of the stream.
    *
    * @param resultHandler The specified result handler.
    * @exception Exception Thrown on error.
    */
    public void processAll (ResultHandler resultHandler)
    throws Exception
    {
        while (processNext(resultHandler)) {}
    }
    
    /**
    * Unmarshalls the next node in the stream, unmarshalled data
    * is passed to the result handler. processNext() allows a
    * single result handler to be "reused" while reading only
    * a single node at a time from the stream.
    *
    * @param resultHandler The specified ResultHandler.    
    * @return Whether the unmarshall was successful.
    * @exception Exception Thrown if the unmarshall fails.
    */
    public boolean processNext (ResultHandler resultHandler)
    throws Exception
    {
        assert resultHandler != null : "Unmarshaller::processNext(): resultHandler is null.";

        // The handler is given the name table on every call, so a handler reused across
        // unmarshallers resolves names against this one.
        resultHandler.setNameTable(m_nameTable);
       
        if (! m_isDone) {
        
            if (m_length <= m_offset)
            {
                // This case occurrs, for example, when something is consumed at the end
                // of the read buffer, and therefore, the streamed code would advance 
                // the stream to be current and then set up for the next node to be read 
                // or streamed.  There's no real choice in this case other than to return 
                // true (ie stil getting into the next node) and report the partial node
                // to the StreamHandler.
                stream(false);
                // stream() leaves m_length at -1 at end of input, which ends processing without an
                // end marker.
                if (m_length < 0)
                {
                    resultHandler.setComplete();
                    m_isDone = true;
                    m_streamListener.onStreamEnd();
                    
                    // Since there is really no apparent need to verify whether the underlying stream has
                    // been completely read, we will not make an additional call to m_inputStream.read() 
                    // to check if we are actually at the end of file.
                    return false;
                }
            }

            // This is the logical offset of this packet in the current window, excluding bytes
            // that ensureStream() carried over.
            m_logicalStartingOffsetOfNodePacket = m_offset - m_shiftedStreamOffsetAdjustment;               
            // A node spread over several packets keeps the start of its first packet; only a new
            // node moves it.
            if (! m_isStreamed)
                m_logicalStartingOffsetOfNode = m_logicalStartingOffsetOfNodePacket;                        
                    
            // For element packets the top bit of the flags marks a nil element. For the other
            // packet types it marks a node that is not complete and continues in a later packet.
            int flags = readShort();
            // The packet type is the low 15 bits of the flags. Because readShort() sign-extends,
            // clearing 0x8000 alone still leaves the upper 16 bits set, and the char cast drops
            // them. For example, bytes 0x80 0x03 read as -32765 and become 3, which is a text
            // packet with its top bit set.
            int packet = (char)(flags & ~0x8000);

            switch (packet)
            {
                case 1: // element
                {
                    m_nodeSeen = true;
                    readElement(resultHandler, flags);
                    break;
                }
                case 0: // XML declaration
                {
                    m_nodeSeen = true;                    
                    readXMLDeclaration(resultHandler, flags);
                    break;
                }
                case 10: // DOCTYPE declaration
                {
                    m_nodeSeen = true;
                    readDocTypeDeclaration(resultHandler, flags);
                    break;
                }
                case 13: // namespace
                {
                    m_nodeSeen = true;
                    readNamespace(resultHandler, flags);
                    break;
                }
                case 2: // attribute
                {
                    m_nodeSeen = true;
                    readAttribute(resultHandler, flags);
                    break;
                }                            
                case 3: // text
                {
                    m_nodeSeen = true;
                    readText(resultHandler, flags);
                    break;
                }
                case 8: // comment
                {
                    m_nodeSeen = true;
                    readComment(resultHandler, flags);
                    break;
                }
                case 4: // CDATA
                {
                    m_nodeSeen = true;
                    readCData(resultHandler, flags);
                    break;
                }
                case 7: // processing instruction
                {
                    m_nodeSeen = true;
                    readProcessingInstruction(resultHandler, flags);
                    break;
                }
                
                case 16: // typed value
                {
                    m_nodeSeen = true;
                    readAtomicValue(resultHandler, flags);
                    break;
                }
                case 9: // document
                {
                    m_nodeSeen = true;
                    // This marks that the next level-0 element is this document's root; see
                    // readElement().
                    m_needRootElementForDocument = true;
                    readDocument(resultHandler);
                    break;
                }
                case 18: // binary value
                {
                    m_nodeSeen = true;
                    readBinary(resultHandler, flags);
                    break;
                }            
                case 32764: // white space
                {
                    m_nodeSeen = true;
                    readWhiteSpace(resultHandler, flags);
                    break;
                }
                
                case 32765: // name
                {
                    // Name packets only add to the name table. Clearing m_nodeSeen keeps a buffer
                    // edge inside one from being reported as a partial node.
                    m_nodeSeen = false;
                    readName();
                    break;
                }                                                
                    
                case 32767: // complete
                {
                    resultHandler.setComplete();
                    
                    // Push the complete code back so that later reads see it again.
                    unreadShort();
                    // m_isDone stops further processNext() calls from reading. skipAll() clears
                    // it, then reads the stepped-back end marker and stops there.
                    m_isDone = true;
                    break;
                }
                
                default:
                {
                    throw new UnsupportedOperationException("unhandled packet: " + flags);
                }
            }
        }
        return ! m_isDone;
    }
    
    /**
    * Skips the contents of the stream.
    *
    * @exception IOException Thrown on error.
    */
    public void skipAll()
        throws IOException
    {
        // m_isDone is cleared first so an earlier end marker does not stop skipping. It is cleared
        // again afterwards so processNext() can run on the next object.
        m_isDone = false;
        while (skipNext());
        m_isDone = false;
    }
        
    /**
    * Skips the next object in the serializer stream.
    *
    * @return Whether the next skip is allowed.
    * @exception IOException Thrown if the skip fails
    */
    private boolean skipNext ()
        throws IOException
    {
        if (! m_isDone) {
        
            if (m_length <= m_offset)
            {
                // This case occurrs, for example, when something is consumed at the end
                // of the read buffer, and therefore, the streamed code would advance 
                // the stream to be current and then set up for the next node to be read 
                // or streamed.  There's no real choice in this case other than to return 
                // true (ie stil getting into the next node) and report the partial node
                // to the StreamHandler.
                stream(false);
                if (m_length < 0)
                {
                    m_isDone = true;
           
                    // Since there is really no apparent need to verify whether the underlying stream has
                    // been completely read, we will not make an additional call to m_inputStream.read() 
                    // to check if we are actually at the end of file.
                    return false;
                }
            }

            m_logicalStartingOffsetOfNodePacket = m_offset - m_shiftedStreamOffsetAdjustment;
            if (! m_isStreamed)
                m_logicalStartingOffsetOfNode = m_logicalStartingOffsetOfNodePacket;                        

            int flags = readShort();
            int packet = (char)(flags & ~0x8000);

            switch (packet)
            {
                case 1: // element
                {
                    m_nodeSeen = true;
                    skipElement(flags);
                    break;
                }
                case 0: // XML declaration
                {
                    m_nodeSeen = true;
                    skipXMLDeclaration(flags);
                    break;
                }
                case 10: // DOCTYPE declaration
                {
                    m_nodeSeen = true;
                    skipDocTypeDeclaration(flags);
                    break;
                }
                

                case 13: // namespace
                {
                    m_nodeSeen = true;
                    skipNamespace(flags);
                    break;
                }
                case 2: // attribute
                {
                    m_nodeSeen = true;
                    skipAttribute(flags);
                    break;
                }                            
                case 3: // text
                {
                    m_nodeSeen = true;
                    skipText(flags);
                    break;
                }
                case 8: // comment
                {
                    m_nodeSeen = true;
                    skipComment(flags);
                    break;
                }
                case 4: // CDATA
                {
                    m_nodeSeen = true;
                    skipCData(flags);
                    break;
                }
                case 7: // processing instruction
                {
                    m_nodeSeen = true;
                    skipProcessingInstruction(flags);
                    break;
                }
                

                case 16: // typed value
                {
                    m_nodeSeen = true;
                    skipAtomicValue(flags);
                    break;
                }
                case 9: // document
                {
                    m_nodeSeen = true;
                    skipDocument();
                    break;
                }
                case 18: // binary value
                {
                    m_nodeSeen = true;                    
                    skipBinary(flags);
                    break;
                }            
                case 32764: // white space
                {
                    m_nodeSeen = true;
                    skipWhiteSpace(flags);
                    break;
                }
                case 32765: // name
                {
                    m_nodeSeen = false;                    
                    readName();
                    break;
                }                                                
                case 32767: // complete
                {
                    m_isDone = true;
                    break;
                }
                
                default:
                {
                    throw new UnsupportedOperationException("unhandled packet: " + flags);
                }
            }
        }
        return ! m_isDone;
    }
    
    public void close()
        throws IOException
    {
        if (m_inputStream != null) {
            m_inputStream.close();
            // The stream is nulled so a second close() does nothing.
            m_inputStream = null;
        }
    } 
    
    /**
     * Registers the StreamListener with the Unmarshaller
     * @param listener
     */
    public final void register(StreamListener listener) {
    		
      // Passing null restores the null listener rather than storing null.
      m_streamListener = (listener != null) ? listener : 
      	NullStreamListener.getInstance();
    }
    
    /**
     * Returns the local name table.
     * @return	the local name table.
     */
    public final NameTable getNameTable() {
    	return m_nameTable;
    }
    
    /**
     * Sets the instance id to start with.
     * @param instanceId		the 64-bit instance id.
     */
    public final void setBaseInstanceId(long instanceId) {
    	// Ids are pre-incremented before use, so one less is stored: a base of 100 makes the first
    	// node 100.
    	m_instanceId = instanceId - 1;
    }
    
    /**
    * Reads the contents of a AbstractName packet.
    *
    * @exception IOException Thrown if reading fails.
    */
    protected void readName ()
        throws IOException
    { 
            int uri = readShort();
    
            ByteArrayReference namespaceURI = null;
            ByteArrayReference localName     = null;

            // Both strings are released in the finally block so that a failing add() does not
            // leave the buffer pinned.
            try { 
                namespaceURI = readString();
                localName = readString();
                m_nameTable.add(uri, namespaceURI, localName);        
            } finally {
                if (namespaceURI != null) {
                    release(namespaceURI);
                    namespaceURI = null;
                }
                if (localName != null) {                
                    release(localName);
                    localName = null;
                }
            }        
    }

    /**
    * Reads the contents of a XMLDeclaration packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readXMLDeclaration (ResultHandler resultHandler, int packet)
        throws Exception
    {
        assert resultHandler != null : "Unmarshaller::readXMLDeclaration(): resultHandler is null.";
        
        ByteArrayReference version     = null;
        ByteArrayReference encoding    = null;
        ByteArrayReference standalone  = null;
        ByteArrayReference original    = null;
            
        try { 
            int index = readInt();
            version = readString();
            encoding = readString();
            standalone = readString();
            original = readString();
      
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            // The declaration always completes in one packet, so it takes a new id here and the
            // finally block clears m_isStreamed.
            m_streamListener.onStoreNode(++m_instanceId, 0, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
             // Reset the logical length since this node is complete 
            m_logicalNodeLength = 0;        
        
            resultHandler.storeXMLDeclaration(m_instanceId, version, encoding, standalone, original);

        } finally {
            if (version != null) {
                release(version);
                version = null;
            }
            if (encoding != null) {
                release(encoding);
                encoding = null;            	
            }
            if (standalone != null) {
                release(standalone);
                standalone = null;
            }
            if (original != null) {
                release(original);
                original = null;            	
            }
    	      m_isStreamed = false;            
        }
    }

    /**
    * Reads the contents of a DocTypeDecl packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readDocTypeDeclaration (ResultHandler resultHandler, int packet)
        throws Exception
    {
        boolean isComplete = (packet & 0x8000) == 0;
        
        ByteArrayReference name        = null;
        ByteArrayReference externalId  = null;
        ByteArrayReference declarations    = null;
                
        try 
        { 
      	    	  // The id is taken on the first packet only. Continuation packets reuse it,
      	    	  // because the finally block leaves m_isStreamed set while the node is
      	    	  // incomplete.
      	    	  if (! m_isStreamed)
      	    	  {
      	            m_instanceId++;
      	            m_isStreamed = true;          	    	  	
      	        } 
            
          int index = readInt();
          name = readString();
          externalId = readString();
          declarations = readString();
      
          int next = readShort();
        
          m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
    
          if (isComplete)
          {        	
              m_streamListener.onStoreNode(m_instanceId, 10, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
              m_logicalNodeLength = 0;
          }
      
          resultHandler.storeDocTypeDeclaration(m_instanceId, name, externalId, declarations, null, isComplete);

        } finally 
        {
            if (name != null) 
            {
                release(name);
                name = null;                
            }
            if (externalId != null) 
            {
                release(externalId);
                externalId = null;                            
            }
            if (declarations != null) 
            {
                release(declarations);
                declarations = null;
            }
            // m_isStreamed stays set exactly while this node is incomplete. The same rule holds
            // for every packet type that can continue.
            m_isStreamed = !isComplete;
        }
    }

    /**
    * Reads the contents of a element packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readElement (ResultHandler resultHandler, int packet)
    throws Exception
    {
        // For elements the top bit means nil, not continuation, so every element packet completes
        // its node and always takes a new id.
        boolean isNil = (packet & 0x8000) != 0;
        
        int object = readInt();
        int level = readShort();
        int nameId = readShort();
        int length = readShort();
        ByteArrayReference value     = null;        
        // After a document packet, the first level-0 element is its root and belongs to the same
        // node.
        if (m_needRootElementForDocument && level == 0 && 
        	m_rootElementForDocumentRead == false)
        {
        	// Toggle that we found the expected root element for the pending document
        	m_rootElementForDocumentRead = true;
        }
        else if (m_needRootElementForDocument && level == 0 && 
        	m_rootElementForDocumentRead == true)
        {
        	// Before toggling the flags for the next node in the stream, signal the 
        	// StreamListener that a new node has just begun to be read.
        	m_needRootElementForDocument = false;
        	m_rootElementForDocumentRead = false;		     	
    		// A second level-0 element after the root starts a new top-level node, so the listener
    		// is told here, as next() does when it finds a node.
    		m_streamListener.onNext();
        }
        
        try 
        { 
        	  value = readString();        	
        	  m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);        	
           
            // The id is taken only after all fields are read, so onNodeOnStreamEdge() during those
            // reads reports m_instanceId + 1.
            m_streamListener.onStoreNode(++m_instanceId, 1, level, 
                m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            
            // Reset the logical length since this node is complete 
            m_logicalNodeLength = 0;
                              
            resultHandler.storeElement(m_instanceId, value, nameId, level, null, isNil);
        } finally 
        {
            if (value != null) {
                release(value);
                value = null;                
            }
            m_isStreamed = false;
        }
    }

    /**
    * Reads the contents of a NS packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readNamespace (ResultHandler resultHandler, int packet)
    throws Exception
    {
        boolean isComplete = (packet & 0x8000) == 0;
        
        ByteArrayReference prefix = null;
        ByteArrayReference uri    = null;
        
        try {
            int object = readInt();
            prefix = readString();
            uri = readString();
            int level = readShort();
            readShort();
            
           if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 
                
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);

            
            if (isComplete) {
                m_streamListener.onStoreNode(m_instanceId, 13, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;                
            }
        
            resultHandler.storeNamespace(m_instanceId, prefix, uri, level, null, isComplete);
        } finally {
            if (prefix != null) {
                release(prefix);
                prefix = null;
            }
            
            if (uri != null) {
                release(uri);
                uri = null;
            }
            m_isStreamed = !isComplete;
        }        
    }

    /**
    * Reads the contents of a attribute packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readAttribute (ResultHandler resultHandler, int packet)
    throws Exception
    {
        boolean isComplete = (packet & 0x8000) == 0;
        
        ByteArrayReference prefix    = null;
        ByteArrayReference value       = null;
                
        try {
            int object = readInt();
            prefix = readString();
            int nameId = readShort();
            value = readString();
            int level = readShort();
            readShort();
            readShort();
              
            if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 
        
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        
            if (isComplete) {
                m_streamListener.onStoreNode(m_instanceId, 2, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;        
            }
                
            resultHandler.storeAttribute(m_instanceId, prefix, nameId, value, level, null, null, isComplete);
        } finally {
            if (prefix != null) {
                release(prefix);
                prefix = null;
            }
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }

    /**
    * Reads the contents of a chars packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readText (ResultHandler resultHandler, int packet)
    throws Exception
    {
        boolean isComplete = (packet & 0x8000) == 0;
        
        int object = readInt();
        int level = readShort();
        ByteArrayReference value = null;
        
        try {
             if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 
            
            value = readString();
                    
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);

            if (isComplete) {
            		m_streamListener.onStoreNode(m_instanceId, 3, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;                 
            }
            
            resultHandler.storeText(m_instanceId, value, level, isComplete);
        } finally {
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }
    
    /**
    * Reads the contents of a white space packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readWhiteSpace (ResultHandler resultHandler, int packet)
    throws Exception
    {
        boolean isComplete = (packet & 0x8000) == 0;
        
        int object = readInt();
        int level = readShort();
        
        ByteArrayReference value     = null;
        
        try {
              if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 
            
            value = readString();
          
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            
            if (isComplete) {
                m_streamListener.onStoreNode(m_instanceId, 19, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;                
            }
            
            resultHandler.storeWhiteSpace(m_instanceId, value, level, isComplete);
        } finally {
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }    

    /**
    * Reads the contents of a comment packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readComment (ResultHandler resultHandler, int packet)
    throws Exception
    {
        boolean isComplete = (packet & 0x8000) == 0;
        
        int object = readInt();
        int level = readShort();
        ByteArrayReference value    = null;
        
        try {
              if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 

            value = readString();
        
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);

            if (isComplete) {
            		m_streamListener.onStoreNode(m_instanceId, 8, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;                 
            }
            
            resultHandler.storeComment(m_instanceId, value, level, isComplete);
        } finally {
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }
    
    /**
    * Reads the contents of a CDATA packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readCData (ResultHandler resultHandler, int packet)
    throws Exception
    {
        boolean isComplete = (packet & 0x8000) == 0;
        
        int object = readInt();
        int level = readShort();
        ByteArrayReference value     = null;
        
        try {
              if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 
            
            value = readString();
          
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            
            if (isComplete) {
            		m_streamListener.onStoreNode(m_instanceId, 4, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;                 
            }
            
            resultHandler.storeCData(m_instanceId, value, level, isComplete);
        } finally {
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }
    
    /**
    * Reads the contents of a processing instruction packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readProcessingInstruction (ResultHandler resultHandler, int packet)
    throws Exception
    {
        
        boolean isComplete = (packet & 0x8000) == 0;
        
        
        int object = readInt();
        int level = readShort();
        
        ByteArrayReference target       = null;
        ByteArrayReference paddingChars = null;
        ByteArrayReference value        = null;
                
        try {
            target = readString();
            paddingChars = readString();
            value = readString();
        
              if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 
            
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            
            if (isComplete) {
            		m_streamListener.onStoreNode(m_instanceId, 7, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;            
            }
            
            resultHandler.storePI(m_instanceId, target, value, level, paddingChars, isComplete);
        } finally {
            if (target != null) {
                release(target);
                target = null;
            }
            if (paddingChars != null) {
                release(paddingChars);
                paddingChars = null;
            }
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }

    /**
    * Reads the contents of a document packet.
    *
    * @param resultHandler The specified result handler.
    * @exception Exception Thrown if reading fails.
    */
    protected void readDocument (ResultHandler resultHandler)
    throws Exception
    {
        ByteArrayReference uri = null;
        
        try {
            uri = readString();
        
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);

            // Documents are reported at level -1, one above their level-0 root.
            m_streamListener.onStoreNode(++m_instanceId, 9, -1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
            m_logicalNodeLength = 0;             

        
            resultHandler.storeDocument(m_instanceId, uri);
        } finally {
            if (uri != null) {
                release(uri);
                uri = null;
            }
            m_isStreamed = false;
        }
    }

    /**
    * Reads binary contents.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readBinary (ResultHandler resultHandler, int packet)
    throws Exception
    {
        ByteArrayReference type   = null;
        ByteArrayReference value  = null;
        boolean isComplete = (packet & 0x8000) == 0;
        
        try {
          int object = readInt();
          type = readString();
          int level       = readShort();
          int length      = readShort();
          value = readBinary(length);
          
            if (! m_isStreamed) {
                    m_instanceId++;
                    m_isStreamed = true;
            } 
            
            int bytesStored = value.getLength();
            // A binary value may span windows. Each chunk short of the full length is stored with
            // complete false, and its reference is released before the next read. For example, 300
            // bytes with 96 left in the window give a 96-byte chunk and then a 204-byte one.
            while (bytesStored < length)
            {
                resultHandler.storeBinary(m_instanceId, type, value, level, false);
                
                release(value);
                value = null;
                
                value = readBinary(length - bytesStored);
                if (value.getLength() == 0)
                {
                    throw new IOException("Truncated stream.");
                }
                bytesStored += value.getLength();
            }
            
            // The last chunk is stored when it holds bytes or when it closes the node, so a
            // complete empty value is still reported.
            if (isComplete || value.getLength() > 0)
            {            
                resultHandler.storeBinary(m_instanceId, type, value, level, isComplete);
            }

            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            
            if (isComplete) {
            		m_streamListener.onStoreNode(m_instanceId, 18, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;             
            }
        } finally {
            if (type != null) {
                release(type);
                type = null;
            }
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }    


    /**
    * Reads the contents of a atomic value packet.
    *
    * @param resultHandler The specified result handler.
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void readAtomicValue (ResultHandler resultHandler, int packet)
    throws Exception
    {
    
        assert resultHandler != null : "Unmarshaller::readAtomicValue(): resultHandler is null.";
                
        boolean isComplete = (packet & 0x8000) == 0;
        
        ByteArrayReference value = null;
        
        try {
            int type = readShort();
            value = readString();
        
            if (! m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            } 
        
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);

            if (isComplete) {
                // Typed values carry no level field, so 0 is reported.
                m_streamListener.onStoreNode(m_instanceId, 16, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
                m_logicalNodeLength = 0;                 
            }
            
            resultHandler.storeTypedValue(m_instanceId, type, value, isComplete);
        } finally {
            if (value != null) {
                release(value);
                value = null;
            }
            m_isStreamed = !isComplete;
        }
    }   

    /**
    * Skips the contents of a XMLDeclaration packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipXMLDeclaration (int packet)
        throws IOException
    {
        skipInt();
        skipString();
        skipString();
        skipString();
        skipString();
        // Skipping still reports the node to the stream listener, so the listener sees every node
        // even when no result handler does.
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        
        m_streamListener.onStoreNode(++m_instanceId, 0, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
         // Reset the logical length since this node is complete 
        m_logicalNodeLength = 0;        
    
        m_isStreamed = false;
    }

    /**
    * Skips the contents of a DocTypeDecl packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipDocTypeDeclaration (int packet)
        throws IOException
    {
        skipInt();
        skipString();
        skipString();
        skipString();
        skipShort();

        if (! m_isStreamed)
            m_instanceId++;

        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);

        if ((packet & 0x8000) == 0) {
            m_streamListener.onStoreNode(m_instanceId, 10, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
             // Reset the logical length since this node is complete 
            m_logicalNodeLength = 0;
        }
    	    
    	    m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Skips the contents of a element packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipElement (int packet)
        throws IOException
    {
        skipInt();
        int level = readShort();
        skipShort();
        skipShort();
        skipString();
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            m_streamListener.onStoreNode(++m_instanceId, 1, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;              
       
        m_isStreamed = false;
    }

    /**
    * Skips the contents of a NS packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipNamespace (int packet)
        throws IOException
    {
        skipInt();
        skipString();
        skipString();
        int level    = readShort();
        skipShort();
        
        // The id is taken on the first packet only. m_isStreamed is set from the flags at the end,
        // which keeps the same id for the following continuation packets.
        if (! m_isStreamed)
            m_instanceId++;        
        
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
            m_streamListener.onStoreNode(m_instanceId, 13, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
              // Reset the logical length since this node is complete 
            m_logicalNodeLength = 0;                
        }
       
        m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Skips the contents of a attribute packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipAttribute (int packet)
        throws IOException
    {
      skipInt();
          skipString();
      skipShort();
      skipString();
      int level = readShort();
      
      skipShort();
      skipShort();
      
        if (! m_isStreamed)
            m_instanceId++;  
          
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
           m_streamListener.onStoreNode(m_instanceId, 2, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
             // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;               
        }

        m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Skips the contents of a chars packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipText (int packet)
    throws IOException
    {
        skipInt();
        int level    = readShort();
        skipString();
        
        if (! m_isStreamed)
            m_instanceId++;  
            
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
           m_streamListener.onStoreNode(m_instanceId, 3, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
              // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;              
        }
        
        m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Skips the contents of a white space packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipWhiteSpace (int packet)
        throws IOException
    {
        skipInt();        
        int level = readShort();
        skipString();
        
        if (! m_isStreamed)
            m_instanceId++;
        
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
           m_streamListener.onStoreNode(m_instanceId, 19, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                 // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;              
        }
        m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Skips the contents of a comment packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipComment (int packet)
        throws IOException
    {
        skipInt();
        int level    = readShort();
        skipString();
        
        if (! m_isStreamed)
            m_instanceId++;  
            
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
           m_streamListener.onStoreNode(m_instanceId, 8, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
              // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;            
        }
        m_isStreamed = ((packet & 0x8000) != 0);
    }
    
    /**
    * Skips the contents of a CDATA packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipCData (int packet)
        throws IOException
    {
        skipInt();
        int level    = readShort();
        skipString();
        
        if (! m_isStreamed)
            m_instanceId++;  
            
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
           m_streamListener.onStoreNode(m_instanceId, 4, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
              // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;              
        }
        m_isStreamed = ((packet & 0x8000) != 0);
    }
    
    /**
    * Skips the contents of a processing instruction packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipProcessingInstruction (int packet)
    throws IOException
    {
        skipInt();
        int level    = readShort();
        skipString();
        skipString();
        skipString();
         
        if (! m_isStreamed)
            m_instanceId++;          
            
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
           m_streamListener.onStoreNode(m_instanceId, 7, level, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
              // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;              
        }
        m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Skips the contents of a document packet.
    *
    * @exception Exception Thrown if reading fails.
    */
    protected void skipDocument ()
    throws IOException
    {
        skipString();
         m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);

         m_streamListener.onStoreNode(++m_instanceId, 9, -1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
             // Reset the logical length since this node is complete 
         m_logicalNodeLength = 0;                           
         
         m_isStreamed = false;
    }

    /**
    * Skips the contents of a binary packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipBinary (int packet)
        throws IOException
    {
        skipInt();
        skipString();
        int level    = readShort();
        int length   = readShort();
        int bytesSkipped = 0;
        // The value is raw bytes, so it is skipped by its byte count.
        while (bytesSkipped < length)
        {
            ByteArrayReference value = readBinary(length - bytesSkipped);
            int chunk = value.getLength();
            release(value);
            if (chunk == 0)
            {
                throw new IOException("Truncated stream.");
            }
            bytesSkipped += chunk;
        }
        
        if (! m_isStreamed)
            m_instanceId++;  
            
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
           m_streamListener.onStoreNode(m_instanceId, 18, level,m_logicalStartingOffsetOfNode, m_logicalNodeLength);
               // Reset the logical length since this node is complete 
           m_logicalNodeLength = 0;             
        }
        m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Skips the contents of a atomic value packet.
    *
    * @param packet The flags of the packet to be read.
    * @exception Exception Thrown if reading fails.
    */
    protected void skipAtomicValue (int packet)
        throws IOException
    {
        skipShort();
        skipString();
        
        if (! m_isStreamed)
            m_instanceId++;  
        
  
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        if ((packet & 0x8000) == 0) {
            m_streamListener.onStoreNode(m_instanceId, 16, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
              // Reset the logical length since this node is complete 
            m_logicalNodeLength = 0;                 
        }    
        m_isStreamed = ((packet & 0x8000) != 0);
    }

    /**
    * Reads a 16-bit short from the stream.
    *
    * @return The read short.
    * @exception Exception Thrown if reading fails.
    */
    protected int readShort ()
        throws IOException
    {
        ensureStream(2);
        
        // The short cast applies to the high byte only, so the value is sign-extended. Bytes 0x80
        // 0x01 give -32767, 0xFF 0xFF give -1 and 0x7F 0xFF give 32767. Callers rely on the
        // negative range, as readString() does when it reads a null string.
        return (short)((m_stream[m_offset++] & 0xFF) << 8) | 
            (m_stream[m_offset++] & 0xFF);
    }
    
    /**
    * Reads a 32-bit integer from the stream.
    *
    * @return The read int.
    * @exception Exception Thrown if reading fails.
    */
    protected int readInt ()
    throws IOException 
    {
        int i1 = readShort();
        int i2 = readShort();
        return (i1) << 16 | (i2);
    }

    /**
    * Skips a 16-bit short from the stream.
    *
    * @exception Exception Thrown if reading fails.
    */
    protected void skipShort ()
        throws IOException
    {
        ensureStream(2);
        m_offset += 2;
    }

    /**
    * Skips a 32-bit int from the stream.
    *
    * @exception Exception Thrown if reading fails.
    */
    protected void skipInt ()
        throws IOException
    {
        skipShort();
        skipShort();
    }
    
    /**
     * unreads the short that was just read.
     *
     * @exception IOException Thrown if unreading fails.
     */
    protected void unreadShort ()
        throws IOException
    {
        assert m_offset - 2 >= 0 : "Unmarshaller::unreadShort(): m_offset too small.";
                
        // This is valid only straight after readShort() with no refill between, so the two bytes
        // are still in the window.
        m_offset -= 2;
    }


    /**
    * Header validation.
    *
    * @exception IOException Thrown if header is invalid.
    */
    protected void validateHeader()
        throws IOException
    {
        assert m_stream != null : "UnmarshallingSerializer::validateHeader(): m_stream is null.";
        
        m_streamListener.onStreamBegin();

        // read() may return fewer bytes than asked for. The loop keeps reading until all
        // HEADER_SIZE bytes are in, and throws as soon as a read, including the first, returns -1.
        int length = m_inputStream.read(m_stream, 0, HEADER_SIZE);
        for (int size = length; size < HEADER_SIZE; size += length) {
            if (length == -1) {
                throw new IOException("truncated stream");
            }
            length = m_inputStream.read(m_stream, size, HEADER_SIZE - size);
        }

        for (int i = 0; i < Marshalling.PROTOCOL_HEADER.length; i++) 
        {
            if (m_stream[i] != Marshalling.PROTOCOL_HEADER[i]) 
            {
                throw new IOException("truncated header");
            }
        }        
        
        // protocol version 0.1.0.0
        if (m_stream[Marshalling.PROTOCOL_HEADER.length]    != 0 ||
            m_stream[Marshalling.PROTOCOL_HEADER.length + 1] != 1 ||
            m_stream[Marshalling.PROTOCOL_HEADER.length + 2] != 0 ||
            m_stream[Marshalling.PROTOCOL_HEADER.length + 3] != 0) {
            throw new IOException("invalid version");
        }
        
        ByteArrayReference encoding = null;
        try {
            // The header was read straight into m_stream without setting m_length, which is still
            // 0. This readString() therefore refills the buffer from the input and takes the
            // encoding string from the bytes after the header. The listener's onStreamAdvanced()
            // sees those bytes, not the header.
            encoding = readString();
        	if (encoding != null) {
	            m_encoding = new String(encoding.getArray(), encoding.getOffset(), encoding.getLength(), "UTF-8");
        	}
        } finally {
            if (encoding != null) {
                release(encoding);
                encoding = null;	
            }
        }
    }
    
    /**
    * Reads an UTF8 encoded string from the stream.
    *
    * @return The read string.
    * @exception Exception Thrown if reading fails.
    */
    protected ByteArrayReference readString()
        throws IOException
    {
        // The length counts characters, not bytes. A negative length (top bit set, for example
        // 0xFFFF = -1) stands for a null string.
        int length = readShort();
        
        if (length < 0)
        {
            return null;
        }

        if (m_offset >= m_length) 
            stream(true);		    	

		boolean streamedStringBuffer = false;

		// m_stringBuffer is shared between calls. Clearing it keeps a string that spans windows
		// from picking up bytes of an earlier string.
		m_stringBuffer.clear();
		int anchor = m_offset;
		int count = 0;
		int bytesPastBuffer = 0;
		while (count < length && m_length >= 0) 
        {
		    int flag = m_stream[m_offset++];
		    if ((flag & 0x80) == 0) 
            {
		        count++;
	        } 
            else 
            {
		        // A lead byte with its top bit clear is a one-byte character. One with its top
		        // three bits set takes two more bytes, and any other with the top bit set takes
		        // one more. Sign extension of the byte does not change these masks: 0xE2 advances
		        // three bytes, 0xC3 two.
		        m_offset += ((flag & 0xe0) == 0xe0) ? 2 : 1;
		        count++;
		        // Continuation bytes may lie beyond the window. bytesPastBuffer records how many:
		        // a three-byte character whose lead is the last byte of the window gives 2.
		        if (m_offset > m_length) 
                {
		            bytesPastBuffer = m_offset - m_length;
		        }
            }

            // A read buffer is reused, and when it's exhausted it's restreamed.  The problem in this case
            // for two (or three?) bytes string reads is that the last byte (or two bytes?) of the encoded 
            // buffer which were being read may get skipped and replaced in the read buffer since ensureStream()
            // resets the size of the read buffer for the new stream read and attempts to reposition the last
            // unread segment of the current read buffer between the start of the new read with the hope of 
            // reading a contiguous stream.  Given this scenario, truncated multi-byte encodings have to be 
            // recombined with the next read stream.
		    if (m_offset >= m_length && (count < length || bytesPastBuffer > 0)) 
            {
                // This scenario should normally not happen, but just in case handle the case when the 
                // expected number of bytes required for the next encoded character isn't available in
                // the stream.
                
		        // at buffers end, so we need to copy the string to
                // a separate string buffer and restream
		        streamedStringBuffer = true;
		        // Bytes from anchor to the window end are saved before stream() replaces the
		        // buffer. m_offset may already be past m_length, so the copy stops at m_length and
		        // the overhang is taken from the start of the new window below.
		        m_stringBuffer.append(m_stream, anchor, m_length - anchor);
		
                // reverts the read offset if a read buffer was changed before the encoding character could be formed 
                // and adjusts values to manifest the next valid read.
		        stream(true);
                
                assert m_length >= bytesPastBuffer : 
                    "Unmarshaller::readString(): insufficient bytes in multi-byte encoded character.";				

                if (bytesPastBuffer > 0) {
                    // Slice out the remaining bytes from the next read buffer stream.
                    m_stringBuffer.append(m_stream, m_offset, bytesPastBuffer);
                    m_offset += bytesPastBuffer;
                    bytesPastBuffer = 0;
                }

                // The rest of the string continues in the new window from m_offset, so later bytes
                // are gathered from there.
                anchor = m_offset;
		    }
        }

        
        if (!streamedStringBuffer) 
        {
             ByteBuffer buffer = null;
            // we've managed to read the string data from
            // the current buffer so we can just return a reference
            if (m_buffers.isEmpty()) 
            {
                buffer = new ByteBuffer();
            } 
            else 
            {
                buffer = (ByteBuffer)m_buffers.pop();
            }
            // The reference points into m_stream. The count stops stream() and ensureStream() from
            // overwriting this array until the caller hands the reference back to release(). Every
            // caller in this class does that in a finally block.
            m_referenceCount++;
            buffer.attach(m_stream, anchor, m_offset - anchor);
            return buffer;
        } 
        else 
        {
            if (m_offset > anchor)
                m_stringBuffer.append(m_stream, anchor, m_offset - anchor);				    	
            // A string that spanned windows comes from the separate buffer. release() counts it
            // only if its array is the current m_stream.
            return m_stringBuffer.copy(true);
        }
    }
       
    /**
    * Reads byte[] from the stream.
    *
    * @param length the total length of value.
    * @return the buffered portion that was read.
    * @exception IOException Thrown if reading fails.
    */
    protected ByteArrayReference readBinary(int length)
        throws IOException                
    {
         
        if(m_offset >= m_length) 
            stream(true);
            
        ByteBuffer buffer = null;
        
        if (m_buffers.isEmpty()) 
        {
            buffer = new ByteBuffer();
        } 
        else 
        {
            buffer = (ByteBuffer)m_buffers.pop();
        }
        m_referenceCount++;
        
        //test if possible to readbuffer as one chunk.                
        if (m_offset + length < m_length) 
        {
            // The whole value lies inside the window. Under the strict comparison an exact fit
            // takes the other branch, which attaches the same number of bytes.
            buffer.attach(m_stream, m_offset, length);
            m_offset = m_offset + length;            
        } 
        else 
        {        
            //attach all left buffers            
            buffer.attach(m_stream, m_offset, Math.max(m_length - m_offset, 0));
            // Otherwise only what is left of the window is returned, and the caller reads the
            // rest. Math.max keeps the length at zero when m_length is -1 at end of input.
            // Example: m_offset 4000, m_length 4096 and length 300 return 96 bytes.
            m_offset = m_length;
        }
            
        return buffer;
    }
    
    /**
     * Skips an UTF8 encoded string from the stream.
     *
     * @exception Exception Thrown if reading fails.
     */
     protected void skipString()
         throws IOException
     {
        int length = readShort();

        // A zero or negative length, including a null string, carries no bytes.
        if (length <= 0) {
            return;
        }        

        if (m_offset >= m_length)
            stream(true);

        int count = 0;
        while (count < length && m_length >= 0) {
            int flag = m_stream[m_offset++];
            if ((flag & 0x80) == 0) {
                count++;
            } else {
                m_offset += ((flag & 0xe0) == 0xe0) ? 2 : 1;
                count++;
            }
            // The string is restreamed only while characters remain or a character runs past the
            // edge, so a string ending exactly at the edge leaves the refill to the next read. The
            // bytes past the edge are skipped at the start of the new window.
            if (m_offset >= m_length) {
                int bytesPastBuffer = m_offset - m_length;
                if (count < length || bytesPastBuffer > 0) {
                    stream(true);
                    m_offset = bytesPastBuffer;
                }
            }
        }
     }

    /**
    * Releases the given resource.
    *
    * @param byteArrayReference The reference to release.
    */
    private void release(ByteArrayReference byteArrayReference)
    {
        // Only references into the current m_stream are counted and pooled. Copies, and references
        // into an array already replaced by stream() or ensureStream(), were never counted against
        // the current array. Decrementing for them would let the live buffer be overwritten while
        // still in use.
        if (byteArrayReference != null && byteArrayReference.getArray() == m_stream) {
            m_referenceCount--;
            m_buffers.push(byteArrayReference);
        }
    }
    
    /**
    * Streams in the next chunk of the stream, dropping the
    * current bytes in the buffer.
    *
    * @exception IOException Thrown if the read fails.
    */
    protected void stream(boolean hasReadYet)
    throws IOException {
        // Calculates the length of the node packet up the current offset.
        // This can be 0 if end of stream hasn't been reached or if the box
        // is getting set up for the streaming in the node data.
                            
         int previousLogicalStreamWindow = 0;                
         // stream(false) is used between packets, at the top of processNext(), skipNext() and
         // next(), so no partial node is reported there.
         if (hasReadYet && m_nodeSeen) {

            // There's a partial node on the stream.  So, calculate the length
            // of the partial node length and report the length back for redemption.                                            

            m_logicalNodeLength += (m_logicalStreamWindowLength - m_logicalStartingOffsetOfNodePacket);
            
            // Same id rule as in ensureStream(). The partial length runs from the packet start to
            // the end of the old window: a packet starting at 4000 in a 4096-byte window adds 96.
            m_streamListener.onNodeOnStreamEdge(m_isStreamed ? 
                          m_instanceId : 
                          m_instanceId + 1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);            
            
            // Reset the values for the new buffer read and streaming loops.
            previousLogicalStreamWindow = m_logicalStreamWindowLength;
        }

        // A new window begins, so packet offsets restart at zero. The partial length up to the old
        // edge was already added above.
        m_logicalStartingOffsetOfNodePacket = 0;
        
        // References handed out by readString() and readBinary() still point into m_stream. A
        // fresh array is allocated so those references keep their bytes, and the count restarts at
        // zero for the new array.
        if (m_referenceCount > 0)
        {
            m_stream = new byte[STREAM_BUFFER_SIZE];
            m_referenceCount = 0;
        }
        m_offset = 0;
        // Nothing is carried over, because every caller reaches this only once m_offset has
        // reached m_length. At end of input the read returns -1, leaving m_length negative.
        // processNext() and skipNext() treat that as end of stream, and the string loops treat it
        // as a stop condition.
        m_logicalStreamWindowLength = m_inputStream.read(m_stream);
        
        m_length = m_logicalStreamWindowLength;
        
        if (m_length >= 0)
        {
        
            m_streamListener.onStreamAdvanced(m_stream, m_offset, m_length);
            
            m_shiftedStreamOffsetAdjustment = 0;            
            // The node start shifts by the whole previous window so it stays relative to the new
            // one, as in ensureStream().
            if (hasReadYet && m_nodeSeen)
                m_logicalStartingOffsetOfNode = m_logicalStartingOffsetOfNode - previousLogicalStreamWindow;                 
        }
    }
    
    /**
     * Ensures that a specified number of bytes are available in 
     * the stream buffer.
     *
     * @param count The available byte count to ensure.
     * @exception IOException Thrown if the read fails.
     */
     protected void ensureStream (int count)
         throws IOException
     {
	    // After end of input (m_length negative) nothing more is read, and the final check throws
	    // for any positive count.
	    if (m_length >= 0) {
	        int difference = m_length - m_offset;
	        if (difference < count) {
	
	            // if we still have references in play then we
	            // need to create a new buffer before we wack
	            // the existing stream data...
	            if (m_referenceCount > 0) {
	                // The same rule as in stream() applies, except that the unread tail moves into
	                // the new array so the value being read stays contiguous.
	                byte[] stream = new byte[STREAM_BUFFER_SIZE];
	                System.arraycopy(m_stream, m_offset, 
	                    stream, 0, difference);
	                m_offset = 0;
	                m_stream = stream;
	                m_referenceCount = 0;
	            } 
                else 
                {
	                // With no outstanding references, the unread tail moves to the front of the
	                // same array and the read fills the rest. For example, m_offset 4095 and
	                // m_length 4096 carry one byte, and up to 4095 new bytes follow it.
	                System.arraycopy(m_stream, m_offset, 
	                    m_stream, 0, difference);
	            }
	
                // For a node that straddles the edge, the length so far is counted up to the end
                // of the old window, carried tail included. The node start then becomes relative
                // to the new window and goes negative: a node starting at 4000 in a 4096-byte
                // window moves to -96.
                if (m_nodeSeen)
                {
         	        m_logicalNodeLength += (m_logicalStreamWindowLength - m_logicalStartingOffsetOfNodePacket);
         	                                 
                    // A node that is not yet streamed has not had its id incremented, because
                    // element-like packets take their id only after all fields are read. The
                    // listener is therefore given the id the node is about to receive,
                    // m_instanceId + 1.
                    m_streamListener.onNodeOnStreamEdge(m_isStreamed ? 
        	                                            m_instanceId : 
        	                                            m_instanceId + 1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);

                    m_logicalStartingOffsetOfNodePacket = 0;                     
                    // Reset the values for the new buffer read and streaming loops.
                    m_logicalStartingOffsetOfNode -= m_logicalStreamWindowLength;
                }
                                  
	            m_offset = 0;
	            m_logicalStreamWindowLength = m_inputStream.read(m_stream, difference, m_stream.length - difference);
	            // A short read is followed by further reads until count bytes are in or input ends.
	            while (m_logicalStreamWindowLength >= 0 && m_logicalStreamWindowLength + difference < count) {
	                int more = m_inputStream.read(m_stream, difference + m_logicalStreamWindowLength,
	                    m_stream.length - difference - m_logicalStreamWindowLength);
	                if (more < 0) {
	                    break;
	                }
	                m_logicalStreamWindowLength += more;
	            }
	            // m_length counts carried plus new bytes. When the read returns -1 at end of
	            // input, m_length becomes difference - 1, which is below count, so the check at
	            // the end throws.
	            m_length = m_logicalStreamWindowLength + difference;                   
                
                m_streamListener.onStreamAdvanced(m_stream, difference, m_logicalStreamWindowLength);
                // The carried bytes were already counted in the previous window.
                // calculateLogicalBasedLength() subtracts them, so the first newly read byte is
                // logical offset 0 of the new window.
                m_shiftedStreamOffsetAdjustment = difference;                                   
             }
		}
		
		// This also throws when the input ends with fewer than count bytes left.
		if (m_length < count) {
		    throw new IOException("Truncated stream.");
		}
    }
    
   /**
     * Calculates the logical based length for both logical offset node values 
     * depending on supplied base length.  The base offset of zero is global logical 
     * byte offset base. 
     * @return the logical length from the base to the current read offset
    */
    private int calculateLogicalBasedLength(int offsetBase) {
        // Example: after ensureStream() carried 3 bytes (adjustment 3), an m_offset of 20 and a
        // base of 5 give 20 - 3 - 5 = 12 bytes.
        return m_offset - m_shiftedStreamOffsetAdjustment - offsetBase;
    } 
}
