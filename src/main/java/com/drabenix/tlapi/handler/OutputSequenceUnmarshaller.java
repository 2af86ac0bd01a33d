package com.drabenix.tlapi.handler;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.Marshalling;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValueFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unmarshals a marshalled byte stream into an
 * <code>OutputSequence</code>.
 */
public class OutputSequenceUnmarshaller {

    /**
     * Buffer allocator.
     */
    private BufferAllocator m_bufferAllocator;

    /**
     * Accumulator.
     */
    private Buffer m_accumulator;

    /**
     * Characters array.
     */
    private char[] m_characters;

    /**
     * Current offset for characters.
     */
    private int m_accOffset;

    /**
     * Current length for characters.
     */
    private int m_accLength;
    
    /**
     * Current buffer.
     */
    private byte[] m_stream;

    /**
     * Stream offset.
     */
    private int m_offset;

    /**
     * Stream length.
     */
    private int m_length;

    /**
     * Output sequence.
     */
    private OutputSequence m_outputSequence;

    /**
     * Input stream.
     */
    private InputStream m_inputStream;

    /**
     * Name table.
     */
    private QNameTable m_qNameTable;

    /**
     * Name lookup table.
     */
    private int[] m_nameLUT;

    /**
     * Node identifier.
     */
    private int m_nodeId;
    
    /**
     * Stream buffer size.
     */
    private static final int STREAM_BUFFER_SIZE = 4 * 1024;

    /** Name lookup-table size. */
    private static final int NAME_LUT_SIZE = 256;

    /**
     * Constructs an unmarshaller with the specified output sequence.
     * This constructor will create a default buffer allocator instance.
     *
     * @param outputSequence The output sequence to write to.
     * @param inputStream The input stream to read from.
     */
    public OutputSequenceUnmarshaller(OutputSequence outputSequence,
                                      InputStream inputStream) {

        this(new DefaultBufferAllocator(), outputSequence, inputStream);

    } // <init>(OutputSequence,InputStream)

    /**
     * Constructs an unmarshaller with the specified buffer allocator and
     * output sequence.
     *
     * @param bufferAllocator Buffer allocator.
     * @param outputSequence The output sequence to write to.
     * @param inputStream The input stream to read from.
     */
    public OutputSequenceUnmarshaller(BufferAllocator bufferAllocator,
                                      OutputSequence outputSequence,
                                      InputStream inputStream) {

        assert bufferAllocator != null :
            "OutputSequenceUnmarshaller(): bufferAllocator is null.";
        assert outputSequence != null :
            "OutputSequenceUnmarshaller(): outputSequence is null.";
        assert inputStream != null :
            "OutputSequenceUnmarshaller(): inputStream is null.";

        // store input values
        m_bufferAllocator = bufferAllocator;
        m_outputSequence = outputSequence;
        m_inputStream = inputStream;

        // create qname table and lut
        m_qNameTable = outputSequence.getNameTable() != null ? 
            outputSequence.getNameTable() : new QNameTable();
        m_nameLUT = new int[m_qNameTable.getSize() > NAME_LUT_SIZE ? 
            m_qNameTable.getSize() : NAME_LUT_SIZE];

        // create stream buffers
        m_stream = new byte[STREAM_BUFFER_SIZE];
        m_accumulator = m_bufferAllocator.acquire(STREAM_BUFFER_SIZE);
        m_characters = m_accumulator.getArray();
        m_accOffset = m_accumulator.getOffset();
        m_accLength = m_accumulator.getLength();
    }

    /**
     * Processes this input stream.
     */
    public void process() throws TLException, IOException {

        // read header
        ensureStream(Marshalling.PROTOCOL_HEADER.length+4);
        int i = 0;
        while(i < Marshalling.PROTOCOL_HEADER.length) {
            if (m_stream[m_offset] != Marshalling.PROTOCOL_HEADER[i]) {
                throw new IOException("truncated header");
            }
            i++;
            m_offset++;
        }

        // version bytes must be 0, 1, 0, 0
        if (m_stream[m_offset++] != 0 || m_stream[m_offset++] != 1
                || m_stream[m_offset++] != 0 || m_stream[m_offset++] != 0) {
            throw new IOException("invalid version");
        }

        // skip leading string
        CharArrayReference leading = readString();
        if (leading != null) {
            leading.release();
        }

        // loop until stream is done
        while (true) {

            // update buffer
            if (m_length <= m_offset) {
                stream();

                // end of stream
                if (m_length < 0) {
                    break;
                }
            }

            // read node identifier and packet
            m_nodeId = readInt();
            int flags, packet = flags = readShort();
            packet = (char)(packet & ~0x8000);

            switch (packet) {
                case 9: 
                    // HANDLE DOCUMENT DECL
                    readDocument();
                    break;
                case 0: 
                    // HANDLE XML DECL
                    readXMLDeclaration(flags);
                    break;
                case 10:
                    // HANDLE DOCTYPE DECL
                    readDocTypeDeclaration(flags);
                    break;
                case 1:
                    // HANDLE ELEMENT
                    readElement(flags);
                    break;
                case 2:
                    // HANDLE ATTRIBUTE
                    readAttribute(flags);
                    break;
                case 13:
                    // HANDLE NAMESPACE
                    readNamespace(flags);
                    break;
                case 3:
                    // HANDLE TEXT
                    readText(flags);
                    break;
                case 32764:
                    // HANDLE WHITESPACE
                    readWhiteSpace(flags);
                    break;
                case 4:
                    // HANDLE CDATA
                    readCData(flags);
                    break;
                case 7:
                    // HANDLE PI
                    readProcessingInstruction(flags);
                    break;
                case 8:
                    // HANDLE COMMENT
                    readComment(flags);
                    break;
                case 18:
                    // HANDLE BINARY
                    readBinary(flags);
                    break;
                case 16:
                    // HANDLE TYPED VALUE
                    readTypedValue();
                    break;
                case 32765:
                    // HANDLE QNAME
                    readName();
                    break;
                default: {
                    throw new UnsupportedOperationException(
                        "unhandled packet: " + flags
                    );
                }
            }

        } // end of while loop

        // complete output sequence
        assert m_outputSequence != null : 
            "OutputSequenceUnmarshaller::process(): "+
            "m_outputSequence is null.";
        m_outputSequence.setComplete();
    }

    /**
     * Reads and handles an XML declaration.
     */
    protected void readXMLDeclaration(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readXMLDeclaration(): "+
            "m_outputSequence is null.";

        // read strings
        CharArrayReference version = readString();
        CharArrayReference encoding = readString();
        CharArrayReference standalone = readString();
        CharArrayReference original = readString();

        // sanity checks
        assert original != null :
            "OutputSequenceUnmarshaller::readXMLDeclaration(): "+
            "original is null.";

        // handle
        m_outputSequence.storeXMLDeclaration(
            m_nodeId, version, encoding, standalone, original);

        // release
        if (version != null) {
            version.release();
        }
        if (encoding != null) {
            encoding.release();
        }
        if (standalone != null) {
            standalone.release();
        }
        original.release();

    }

    /**
     * Reads and handles a DOCTYPE declaration.
     */
    protected void readDocTypeDeclaration(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readDocTypeDeclaration(): "+
            "m_outputSequence is null.";

        // read strings
        CharArrayReference name = readString();
        CharArrayReference externalId = readString();
        CharArrayReference declarations = readString();

        // sanity checks
        assert name != null :
            "OutputSequenceUnmarshaller::readDocTypeDeclaration(): "+
            "name is null.";

        // skip unused value
        readShort();

        // handle
        m_outputSequence.storeDocTypeDeclaration(
            m_nodeId, name, externalId, declarations, null, (flags & 0x8000) == 0);

        // release
        name.release();
        if (externalId != null) {
            externalId.release();
        }
        if (declarations != null) {
            declarations.release();
        }

    }

    /**
     * Reads and handles an element node.
     */
    protected void readElement(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readElement(): "+
            "m_outputSequence is null.";
        assert m_qNameTable != null :
            "OutputSequenceUnmarshaller::readElement(): "+
            "m_qNameTable is null.";

        // read depth
        int depth = readShort();

        // read name
        int nameId = readShort();
        QName name = lookupName(nameId);
        assert name != null :
            "OutputSequenceUnmarshaller::readElement(): "+
            "name is null.";

        // read type annotation
        int typeAnnotation = readShort();
        assert typeAnnotation == 0 :
            "OutputSequenceUnmarshaller::readElement(): "+
            "annotation is not zero.";

        // read prefix
        CharArrayReference prefix = readString();

        // handle element
        m_outputSequence.storeElement(
                m_nodeId, prefix, name, depth, null, (flags & 0x8000) != 0);

        // release
        if (prefix != null) {
            prefix.release();
        }
        
    }

    /**
     * Reads and handles an attribute.
     */
    protected void readAttribute(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readAttribute(): "+
            "m_outputSequence is null.";
        assert m_qNameTable != null :
            "OutputSequenceUnmarshaller::readElement(): "+
            "m_qNameTable is null.";

        // read prefix
        CharArrayReference prefix = readString();

        // read name
        int nameId = readShort();
        QName name = lookupName(nameId);

        // read value
        CharArrayReference value = readString();
        assert value != null :
            "OutputSequenceUnmarshaller::readAttribute(): "+
            "value is null.";

        // read depth
        int depth = readShort();

        // skip unused values
        readShort();
        readShort();

        // handle attribute
        m_outputSequence.storeAttribute(
                m_nodeId, prefix, name, value, depth, null, null, (flags & 0x8000) == 0);

        // release
        value.release();
        if (prefix != null) {
            prefix.release();
        }

    }

    /**
     * Reads and handles a namespace.
     */
    protected void readNamespace(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readAttribute(): "+
            "m_outputSequence is null.";
        assert m_qNameTable != null :
            "OutputSequenceUnmarshaller::readElement(): "+
            "m_qNameTable is null.";

        // read prefix and namespace URI
        CharArrayReference prefix = readString();
        CharArrayReference namespaceURI = readString();

        // read depth
        int depth = readShort();

        // skip unused value
        readShort();

        // handle namespace
        m_outputSequence.storeNamespace(
                m_nodeId, prefix, namespaceURI, depth, null, (flags & 0x8000) == 0);

        // release
        if (prefix != null) {
            prefix.release();
        }
        if (namespaceURI != null) {
            namespaceURI.release();
        }

    }

    /**
     * Reads and handles a text node.
     */
    protected void readText(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readText(): "+
            "m_outputSequence is null.";

        // read depth
        int depth = readShort();

        // read text string
        CharArrayReference text = readString();

        assert text != null :
            "OutputSequenceUnmarshaller::readText(): "+
            "text is null.";

        // handle text
        m_outputSequence.storeText(
            m_nodeId, text, depth, (flags & 0x8000) == 0);

        // release
        text.release();

    }

    /**
     * Reads and handles a whitespace node.
     */
    protected void readWhiteSpace(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readWhiteSpace(): "+
            "m_outputSequence is null.";

        // read depth
        int depth = readShort();

        // read text string
        CharArrayReference text = readString();

        assert text != null :
            "OutputSequenceUnmarshaller::readWhiteSpace(): "+
            "whitespace is null.";

        // handle whitespace
        m_outputSequence.storeWhiteSpace(
            m_nodeId, text, depth, (flags & 0x8000) == 0);

        // release
        text.release();

    }

    /**
     * Reads and handles a comment node.
     */
    protected void readComment(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readComment(): "+
            "m_outputSequence is null.";

        // read depth
        int depth = readShort();

        // read data string
        CharArrayReference data = readString();

        assert data != null :
            "OutputSequenceUnmarshaller::readComment(): "+
            "data is null.";

        // handle comment
        m_outputSequence.storeComment(
            m_nodeId, data, depth, (flags & 0x8000) == 0);

        // release
        data.release();
    }

    /**
     * Reads and handles a CData node.
     */
    protected void readCData(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readCData(): "+
            "m_outputSequence is null.";

        // read depth
        int depth = readShort();

        // read data string
        CharArrayReference data = readString();

        assert data != null :
            "OutputSequenceUnmarshaller::readCData(): "+
            "data is null.";

        // handle cdata
        m_outputSequence.storeCData(
            m_nodeId, data, depth, (flags & 0x8000) == 0);

        // release
        data.release();

    }


    /**
     * Reads and handles a processing instruction node.
     */
    protected void readProcessingInstruction(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): "+
            "m_outputSequence is null.";

        // read depth
        int depth = readShort();

        // read target string
        CharArrayReference target = readString();

        assert target != null :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): "+
            "target is null.";

        // read whitespace string
        CharArrayReference whiteSpace = readString();

        assert whiteSpace != null :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): "+
            "whiteSpace is null.";

        // read data string
        CharArrayReference data = readString();

        assert data != null :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): "+
            "data is null.";

        // handle processing instruction
        m_outputSequence.storePI(
            m_nodeId, target, data, depth, whiteSpace, (flags & 0x8000) == 0);

        // release
        target.release();
        whiteSpace.release();
        data.release();
    }

    /**
     * Reads and handles document URI.
     */
    protected void readDocument() 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readDocument(): "+
            "m_outputSequence is null.";

        // read string
        CharArrayReference documentURI = readString();

        // handle
        m_outputSequence.storeDocument(documentURI);

        // release
        if (documentURI != null) {
            documentURI.release();
        }

    }

    /**
     * Reads and handles binary document node.
     */
    protected void readBinary(int flags) 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readBinary(): "+
            "m_outputSequence is null.";

        // read content type
        CharArrayReference contentType = readString();

        // read depth
        int depth = readShort();

        // read data length
        int length = readShort();

        // read data, passing on each buffered chunk
        int processed = 0;
        while (length - processed > m_length - m_offset) {
            processed += m_length - m_offset;
            m_outputSequence.storeBinary(
            m_nodeId, contentType, m_stream, m_offset, m_length - m_offset, 
                    depth, false);
            stream();
            if (m_length < 0) {
                throw new IOException("truncated stream");
            }
        }
        if (length != processed)
        {
            m_outputSequence.storeBinary(
            m_nodeId, contentType, m_stream, m_offset, length - processed, depth, 
                    (flags & 0x8000) == 0);
            m_offset += length - processed;
        }
        if (contentType != null) {
            contentType.release();
        }

    }

    /**
     * Reads and handles a typed value.
     */
    protected void readTypedValue() 
        throws TLException, IOException {

        assert m_outputSequence != null :
            "OutputSequenceUnmarshaller::readTypedValue(): "+
            "m_outputSequence is null.";

        // read type id
        int typeId = readShort();

        // read value
        CharArrayReference value = readString();

        // handle
        m_outputSequence.storeTypedValue(
            TypedValueFactory.typedValueFor(typeId, value));

        // release value
        if (value != null) {
            value.release();
        }

    }

    /**
     * Reads and handles a qname.
     */
    protected void readName() 
        throws IOException {

        // read values
        int nameId = readShort();
        CharArrayReference namespaceURI = readString();
        CharArrayReference localName = readString();
        assert localName != null :
            "OutputSequenceUnmarshaller::readName(): "+
            "localName is null.";

        // look up or add QName
        QName name = m_qNameTable.get(namespaceURI, localName);

        // add name mapping
        if (nameId < 0) {
            throw new IOException("invalid name identifier: " + nameId);
        }
        addNameMapping(nameId, name.getUniqueId());

        // release
        if (namespaceURI != null) {
            namespaceURI.release();
        }
        localName.release();

    }

    /**
     * Looks up a QName through the name lookup table.
     */
    private QName lookupName(int nameId) throws IOException {
        if (nameId < 0 || nameId >= m_nameLUT.length) {
            throw new IOException("invalid name identifier: " + nameId);
        }
        return m_qNameTable.get(m_nameLUT[nameId]);
    }

    /**
     * Adds a name mapping for QName lookup.
     */
    protected void addNameMapping(int fromId, int toId) {

        // sanity check
        assert fromId >= 0 && toId >= 0 :
            "OutputSequenceUnmarshaller::addNameMapping(): "+
            "fromId or toId negative.";

        // handle overflow
        if (fromId >= m_nameLUT.length) {
            int[] nameLUT = new int[fromId + NAME_LUT_SIZE];
            System.arraycopy(m_nameLUT, 0, nameLUT, 0, m_nameLUT.length);
            m_nameLUT = nameLUT;
        }

        // set mapping
        m_nameLUT[fromId] = toId;
    }

    /**
     * Reads a two byte signed integer.
     */
    protected int readShort() throws IOException {

        ensureStream(2);
        return ((short)(
            ((m_stream[m_offset++] & 0xff) << 8) | (m_stream[m_offset++] & 0xff)
            ));

    }

    /**
     * Reads a four byte signed integer.
     */
    protected final int readInt() throws IOException {

        int highWord = readShort();
        int lowWord = readShort();
        return highWord << 16 | (lowWord & 0xffff);

    }

    /**
     * Reads a string of UTF-8 bytes and returns a char array reference
     * with the converted Unicode characters.
     */
    protected CharArrayReference readString() throws IOException {

        // read length first
        int length = readShort();

        assert length < STREAM_BUFFER_SIZE :
            "Scenario not yet handled.";

        // negative length means no string
        if (length < 0) {
            return null;
        }

        // need a new accumulator?
        if (m_accLength - m_accOffset < length) {
            if (m_accumulator.isInUse()) {
                m_accumulator = m_bufferAllocator.acquire(STREAM_BUFFER_SIZE);
                m_characters = m_accumulator.getArray();
                m_accOffset = m_accumulator.getOffset();
                m_accLength = m_accumulator.getLength() + m_accOffset;
            }
            else {
                m_accOffset = m_accumulator.getOffset();
            }

        }
        if (m_accumulator.getOffset() + m_accumulator.getLength()
                - m_accOffset < length) {
            throw new IOException("string too long: " + length);
        }
        
        // read bytes converting along the way
        int offset = m_accOffset;
        for (int i = 0; i < length; i++) {
            if (m_offset >= m_length) {
                stream();
                if (m_offset >= m_length) {
                    throw new IOException("truncated stream");
                }
            }
            int b0 = m_stream[m_offset++] & 0xff;
            if ((b0 & 0x80) == 0) {
                m_characters[m_accOffset++] = (char)b0;
            }
            else if ((b0 & 0xe0) == 0xe0) {
                ensureStream(2);
                int b1 = m_stream[m_offset++] & 0xff;
                int b2 = m_stream[m_offset++] & 0xff;
                m_characters[m_accOffset++] = (char)(
                    ((b0 & 0x0f) << 12) | ((b1 & 0x3f) << 6) | (b2 & 0x3f)
                );
            }
            else {
                ensureStream(1);
                int b1 = m_stream[m_offset++] & 0xff;
                m_characters[m_accOffset++] = (char)(
                    ((b0 & 0x1f) << 6) | (b1 & 0x3f)
                );
            }
        }

        return m_accumulator.getSubSequence(offset, m_accOffset);
    }

    /**
     * Fills the stream with as much data as possible.
     */
    protected void stream() throws IOException {
        m_offset = 0;
        m_length = m_inputStream.read(m_stream);
    }

    /**
     * Ensures that the specified number of bytes are available in the
     * stream.
     */
    protected final void ensureStream(int count) throws IOException {

        int difference = m_length - m_offset;
        if (difference < count) {
            System.arraycopy(m_stream, m_offset, m_stream, 0, difference);
            m_offset = 0;
            m_length = difference;
            while (m_length < count) {
                int read = m_inputStream.read(m_stream, m_length,
                        m_stream.length - m_length);
                if (read < 0) {
                    break;
                }
                m_length += read;
            }
        }
        if (m_length < count) {
            throw new IOException("Truncated stream.");
        }

    }

} // class OutputSequenceUnmarshaller
