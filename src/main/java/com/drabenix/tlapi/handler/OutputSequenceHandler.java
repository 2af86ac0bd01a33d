/*
 * Adapts result-handler callbacks, which carry UTF-8 bytes and integer name ids, onto an
 * OutputSequence that takes chars and QName objects. Each store method decodes its byte arguments
 * with convert into char buffers borrowed from a stack pool, forwards them, and pushes them back
 * with release in a finally block, so buffers return to the pool even when the output sequence
 * throws. Element and attribute names are resolved once through the NameTable given to
 * setNameTable and cached by id in m_names. Typed values may arrive in chunks, which accumulate in
 * one shared buffer until the chunk flagged complete.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValueFactory;

public class OutputSequenceHandler implements ResultHandler {

    /**
     * Target of every store call; the package-private constructor leaves it null, so
     * setOutputSequence must run before any store method.
     */
    protected OutputSequence m_outputSequence;

    /**
     * Pool of CharArraySequence buffers, filled by release and drained by convert, so repeated
     * conversions reuse char arrays instead of allocating each time.
     */
    protected final Stack m_buffers; 

    /**
     * Maps the integer name ids given to storeElement and storeAttribute to namespace URI and
     * local name bytes; lookup asserts it is set.
     */
    protected NameTable m_nameTable;

    /**
     * Cache of resolved names indexed by name id; slots stay null until lookup fills them, and the
     * array only grows.
     */
    protected QName[] m_names;
    
    /**
     * Collects the decoded chunks of a typed value across storeTypedValue calls until the complete
     * chunk arrives.
     */
    protected final UnsyncStringBuffer m_unsyncStringBuffer;

    /**
     * Once set, the flag stays true for the life of the handler, because nothing in this class
     * clears it, reset included.
     */
    private boolean m_ignoreSetCompleteRequest;
    
    /**
     * Smallest char array convert allocates, so short strings still get a buffer that later,
     * longer strings can reuse.
     */
    protected static final int MIN_BUFFER_SIZE = 128;
    
    /**
     * Initial size of m_names and the step by which lookup grows it.
     */
    protected static final int NAME_TABLE_SIZE = 32;

    OutputSequenceHandler() {
        m_buffers = new Stack();
        m_unsyncStringBuffer = new UnsyncStringBuffer();
    }
    
    public OutputSequenceHandler(OutputSequence outputSequence) {
        assert outputSequence != null : "OutputSequenceHandler(): outputSequence is null.";
        m_outputSequence = outputSequence;
        m_buffers = new Stack();
        m_unsyncStringBuffer = new UnsyncStringBuffer();
    }    
    
    /**
     * After this call setComplete no longer reaches the output sequence.
     */
    public void setIgnoreSetCompleteRequest() {
        m_ignoreSetCompleteRequest = true;
    }

    public final void reset() {
    }

    public final void setNameTable(NameTable nameTable) {
        assert nameTable != null : "OutputSequenceHandler::setNameTable(): nameTable is null.";
        m_nameTable = nameTable;
    }

    /**
     * The output sequence takes no node id here, so nodeId is unused.
     */
    public void storeDocument(long nodeId, ByteArrayReference documentURI) throws Exception {
        CharArrayReference charDocumentURI = null;
        try {
            charDocumentURI = documentURI != null ? convert(documentURI) : null;
            m_outputSequence.storeDocument(charDocumentURI);
        } finally {
            if (charDocumentURI != null) {
                release(charDocumentURI);
                charDocumentURI = null;
            }
        }
    }

    public void storeNamespace(long nodeId,
                               ByteArrayReference prefix,
                               ByteArrayReference namespaceURI,
                               int depth,
                               AttributeMarkup attributeMarkup,
                               boolean isComplete) throws Exception {
        assert namespaceURI != null : "OutputSequenceHandler::storeNamespace(): namespaceURI is null.";
        CharArrayReference charPrefix = null;
        CharArrayReference charNamespaceURI = null;
        try {
            charPrefix = prefix != null ? convert(prefix) : null;
            charNamespaceURI = convert(namespaceURI);
            // The output sequence takes int node ids, so each store method narrows nodeId with a
            // cast; the attribute markup is not forwarded and null goes in its place.
            m_outputSequence.storeNamespace((int)nodeId, charPrefix, charNamespaceURI, depth, null, isComplete);
        } finally {
            if (charPrefix != null) {
                release(charPrefix);
                charPrefix = null;
            }
            if (charNamespaceURI != null) {
                release(charNamespaceURI);
                charNamespaceURI = null;
            }
        }
    }

    public void storeAttribute(long nodeId,
                               ByteArrayReference prefix,
                               int name,
                               ByteArrayReference value,
                               int depth,
                               TypeAnnotation annotation,
                               AttributeMarkup attributeMarkup,
                               boolean isComplete) throws Exception {
        assert name >= 0 : "OutputSequenceHandler::storeAttribute(): name is negative.";
        assert value != null : "OutputSequenceHandler::storeAttribute(): value is null.";
        // Resolves the name only on first use of this id, or when the id lies beyond the cache, so
        // later attributes with the same name skip the name table.
        if (m_names == null || name >= m_names.length || m_names[name] == null) {
            lookup(name);
        }
        CharArrayReference charPrefix = null;
        CharArrayReference charValue = null;
        try { 
            charPrefix = prefix != null ? convert(prefix) : null;
            charValue = convert(value);
            // The type annotation and attribute markup are not forwarded; nulls take their place.
            m_outputSequence.storeAttribute((int)nodeId, charPrefix, m_names[name], charValue, depth, null, null, isComplete);
        } finally {
            if (charPrefix != null) {
                release(charPrefix);
                charPrefix = null;
            }
            if (charValue != null) {
                release(charValue);
                charValue = null;
            }
        }
    }

    public void storeBinary(long nodeId,
                            ByteArrayReference contentType,
                            ByteArrayReference data,
                            int depth,
                            boolean isComplete) throws Exception {
        CharArrayReference charContentType = null;
        try {
            charContentType = contentType != null ? convert(contentType) : null;
            // Binary content goes to the output sequence as raw bytes with its offset and length;
            // only the content type is decoded.
            m_outputSequence.storeBinary((int)nodeId, charContentType, data.getArray(), data.getOffset(), data.getLength(), depth, isComplete);
        } finally {
            // contentType is non-null exactly when charContentType was converted, so this test
            // matches the null checks used elsewhere.
            if (contentType != null) {
                release(charContentType);
                charContentType = null;
            }
        }
    }

    public void storeCData(long nodeId,
                           ByteArrayReference data,
                           int depth,
                           boolean isComplete) throws Exception {
        assert data != null : "OutputSequenceHandler::storeCData(): data is null.";
        CharArrayReference charData = null;
        try {
            charData = convert(data);
            m_outputSequence.storeCData((int)nodeId, charData, depth, isComplete);
        } finally {
            if (charData != null) {
                release(charData);
                charData = null;
            }
        }
    }

    public void storeComment(long nodeId,
                             ByteArrayReference data,
                             int depth,
                             boolean isComplete) throws Exception {
        assert data != null : "OutputSequenceHandler::storeComment(): data is null.";
        CharArrayReference charData = null;
        try {
            charData = convert(data);
            m_outputSequence.storeComment((int)nodeId, charData, depth, isComplete);
        } finally {
            if (charData != null) {
                release(charData);
                charData = null;
            }
        }
    }

    public void storeElement(long nodeId,
                             ByteArrayReference prefix,
                             int name,
                             int depth,
                             ElementAnnotation annotation,
                             boolean isNil) throws Exception {
        assert name >= 0 : "OutputSequenceHandler::storeElement(): name is negative.";
        // Same cache check as storeAttribute: a miss calls lookup, which grows m_names if needed
        // and fills this slot before it is read below.
        if (m_names == null || name >= m_names.length || m_names[name] == null) {
            lookup(name);
        }
        CharArrayReference charPrefix = null;
        try {
            charPrefix = prefix != null ? convert(prefix) : null;
            // The element annotation is not forwarded; null takes its place.
            m_outputSequence.storeElement((int)nodeId, charPrefix, m_names[name], depth, null, isNil);
        } finally {
            if (charPrefix != null) {
                release(charPrefix);
                charPrefix = null;
            }
        }
    }

    public void storePI(long nodeId,
                        ByteArrayReference target,
                        ByteArrayReference data,
                        int depth,
                        ByteArrayReference whiteSpace,
                        boolean isComplete) throws Exception {
        assert target != null : "OutputSequenceHandler::storePI(): target is null.";
        assert data != null : "OutputSequenceHandler::storePI(): data is null.";
        CharArrayReference charTarget = null;
        CharArrayReference charData = null;
        CharArrayReference charWhiteSpace = null;
        try {
            charTarget = convert(target);
            charData = convert(data);
            // White space is optional, so it is converted only when given and otherwise passed on
            // as null.
            if (whiteSpace != null) {
                charWhiteSpace = convert(whiteSpace);
            }
            m_outputSequence.storePI((int)nodeId, charTarget, charData, depth, charWhiteSpace, isComplete);
        } finally {
            if (charTarget != null) {
                release(charTarget);
                charTarget = null;
            }
            if (charData != null) {
                release(charData);
                charData = null;
            }
            if (charWhiteSpace != null) {
                release(charWhiteSpace);
                charWhiteSpace = null;
            }
        }
    }

    public void storeText(long nodeId,
                          ByteArrayReference data,
                          int depth,
                          boolean isComplete) throws Exception {
        assert data != null : "OutputSequenceHandler::storeText(): data is null.";
        CharArrayReference charData = null;
        try {
            charData = convert(data);
            m_outputSequence.storeText((int)nodeId, charData, depth, isComplete);
        } finally {
            if (charData != null) {
                release(charData);
                charData = null;
            }
        }
    }

    public void storeWhiteSpace(long nodeId,
                                ByteArrayReference data,
                                int depth,
                                boolean isComplete) throws Exception {
        assert data != null : "OutputSequenceHandler::storeWhiteSpace(): data is null.";
        CharArrayReference charData = null;
        try {
            charData = convert(data);
            m_outputSequence.storeWhiteSpace((int)nodeId, charData, depth, isComplete);
        } finally {
            if (charData != null) {
                release(charData);
                charData = null;
            }
        }
    }

    public void storeXMLDeclaration(long nodeId,
                                    ByteArrayReference version,
                                    ByteArrayReference encoding,
                                    ByteArrayReference standalone,
                                    ByteArrayReference original) throws Exception {
        CharArrayReference charVersion = null;
        CharArrayReference charEncoding = null;
        CharArrayReference charStandalone = null;
        CharArrayReference charOriginal = null;
        try {
            // Each declaration part is optional and converted only when present; absent parts
            // reach the output sequence as null.
            charVersion = (version != null) ? convert(version) : null;
            charEncoding = (encoding != null) ? convert(encoding) : null;
            charStandalone = (standalone != null) ? convert(standalone) : null;
            charOriginal = (original != null) ? convert(original) : null;
            m_outputSequence.storeXMLDeclaration((int)nodeId, charVersion, charEncoding, charStandalone, charOriginal);
        } finally {
            if (charVersion != null) {
                release(charVersion);
                charVersion = null;
            }
            if (charEncoding != null) {
                release(charEncoding);
                charEncoding = null;
            }
            if (charStandalone != null) {
                release(charStandalone);
                charStandalone = null;
            }
            if (charOriginal != null) {
                release(charOriginal);
                charOriginal = null;
            }
        }
    }

    public void storeDocTypeDeclaration(long nodeId,
                                        ByteArrayReference name,
                                        ByteArrayReference externalId,
                                        ByteArrayReference declarations,
                                        DocTypeMarkup docTypeMarkup,
                                        boolean isComplete) throws Exception {
        assert name != null : "OutputSequenceHandler::storeDocTypeDeclaration(): name is null.";
        CharArrayReference charName = null;
        CharArrayReference charExternalId = null;
        CharArrayReference charDeclarations = null;
        try {
            charName = convert(name);
            charExternalId = (externalId != null) ? convert(externalId) : null;
            charDeclarations = (declarations != null) ? convert(declarations) : null;
            // The doc type markup is not forwarded; null takes its place.
            m_outputSequence.storeDocTypeDeclaration((int)nodeId, charName, charExternalId, charDeclarations, null, isComplete);
        } finally {
            if (charName != null) {
                release(charName);
                charName = null;
            }
            if (charExternalId != null) {
                release(charExternalId);
                charExternalId = null;
            }
            if (charDeclarations != null) {
                release(charDeclarations);
                charDeclarations = null;
            }
        }
    }

    public void storeTypedValue(long nodeId,
                                int type,
                                ByteArrayReference value,
                                boolean isComplete) throws Exception {
        assert value != null : "OutputSequenceHandler::storeTypedValue(): value is null.";
        CharArrayReference charValue = null;
        try {
            // On the final chunk, earlier chunks already in the shared buffer get this chunk
            // appended and the buffer itself is the value; with no earlier chunks the value is
            // decoded alone into a pooled buffer. For example, chunks "12" then "34" (complete)
            // yield the buffer holding "1234".
            if (isComplete) {
                charValue = m_unsyncStringBuffer.length() != 0
                            ? convert(m_unsyncStringBuffer, value) : convert(value);
                m_outputSequence.storeTypedValue(TypedValueFactory.typedValueFor(type, charValue));
            } else {
                // A partial chunk is only appended; charValue stays null, so the finally block
                // neither clears nor releases anything and the buffer keeps its content for the
                // next call.
                convert(m_unsyncStringBuffer, value);
            }
        } finally {
            // A value gathered from several chunks is the shared buffer, which is emptied for the
            // next value instead of going to the pool.
            if (charValue == m_unsyncStringBuffer) {
                m_unsyncStringBuffer.clear();
            } else if (charValue != null) {
                release(charValue);
                charValue = null;
            }
        }
    }

    /**
     * Skipped entirely once setIgnoreSetCompleteRequest has been called.
     */
    public final void setComplete() throws Exception {
        if (!m_ignoreSetCompleteRequest) {
            m_outputSequence.setComplete();
        }
    }

    public void setOutputSequence(OutputSequence outputSequence) {
        assert outputSequence != null : "OutputSequenceHandler::setOutputSequence(): outputSequence is null.";
        m_outputSequence = outputSequence;
    }

    // Decodes UTF-8 bytes into a pooled char buffer.
    protected CharArrayReference convert(ByteArrayReference byteArrayReference) {
        // Each UTF-8 sequence of one to three bytes yields one char, so the output never has more
        // chars than the input has bytes and fromLength chars always suffice.
        assert byteArrayReference != null : "OutputSequenceHandler::convert(): byteArrayReference is null.";
        byte[] fromArray = byteArrayReference.getArray();
        int fromOffset = byteArrayReference.getOffset();
        int fromLength = byteArrayReference.getLength();
        CharArraySequence result;
        // An empty pool means a fresh buffer; for example, a 10-byte input gets a 128-char array
        // and a 300-byte input a 300-char array.
        if (m_buffers.isEmpty()) {
            result = new CharArraySequence(new char[Math.max(fromLength, MIN_BUFFER_SIZE)]);
        } else {
            result = (CharArraySequence)m_buffers.pop();
            // length() is the window set by the buffer's last reposition, so a buffer last used
            // for a short string gets a new array when a longer input arrives, sized as for a
            // fresh buffer.
            if (result.length() < fromLength) {
                int size = Math.max(fromLength, MIN_BUFFER_SIZE);
                result.retarget(new char[size]);
                result.reposition(0, size);
            }
        }
        char[] toArray = result.getArray();
        int count = fromOffset + fromLength;
        int toOffset = 0;
        for (int i = fromOffset; i < count; i++) {
            byte next = fromArray[i];
            // A clear high bit marks a single-byte ASCII char, copied as is.
            if ((next & 0x80) == 0) {
                toArray[toOffset] = (char)next;
            } else if ((next & 0xe0) == 0xe0) {
                i++;
                int high = ((next & 0x0f) << 12) | ((fromArray[i] & 0x3f) << 6);
                int middle = (fromArray[i] & 0x0003) << 6;
                i++;
                toArray[toOffset] = (char)(high | (middle | (fromArray[i] & 0x3f)));
            } else {
                // Otherwise a two-byte sequence: five bits of the lead byte then six of the next.
                // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                i++;
                toArray[toOffset] = (char)(((next & 0x1f) << 6) | (fromArray[i] & 0x3f));
            }
            toOffset++;
        }
        // Sets the visible window to the decoded chars only; for example, bytes 61 C3 A9 give a
        // length of 2.
        result.reposition(0, toOffset);
        return result;
    }

    /**
     * Only buffers returned by convert(ByteArrayReference) belong here; the shared typed-value
     * buffer is cleared instead, as storeTypedValue does.
     */
    protected void release(CharArrayReference charArrayReference) {
        assert charArrayReference != null : "OutputSequenceHandler::release(): charArrayReference is null.";
        assert charArrayReference instanceof CharArraySequence : "OutputSequenceHandler::release(): charArrayReference is not from the sequence.";
        m_buffers.push(charArrayReference);
    }

    /**
     * Fills m_names[name] from the name table, growing the cache first when the id lies past its
     * end.
     */
    protected void lookup(int name) {
        assert m_nameTable != null : "OutputSequenceHandler::lookup(): m_nameTable is null.";
        assert name >= 0 : "OutputSequenceHandler::lookup(): name is negative.";
        if (m_names == null) {
            // The first call sizes the cache to hold at least this id; for example, id 5 gives 32
            // slots and id 40 gives 41.
            m_names = new QName[Math.max(NAME_TABLE_SIZE, name + 1)];
        } else if (name >= m_names.length) {
            // Growth adds NAME_TABLE_SIZE slots, or more if the id needs it; for example, 32 slots
            // and id 40 give 64, while 32 slots and id 100 give 101.
            QName[] names = new QName[Math.max(m_names.length + NAME_TABLE_SIZE, name + 1)];
            System.arraycopy(m_names, 0, names, 0, m_names.length);
            m_names = names;
        }
        CharArrayReference charNamespaceURI = null;
        CharArrayReference charLocalName = null;
        ByteArrayReference namespaceURI = m_nameTable.getNamespaceURI(name);
        ByteArrayReference localName = m_nameTable.getLocalName(name);
        assert localName != null : "OutputSequenceHandler::lookup(): localName is null.";
        try {
            charNamespaceURI = namespaceURI != null ? convert(namespaceURI) : null;
            charLocalName = convert(localName);
            // When the output sequence has its own name table the QName comes from it, otherwise a
            // new QName is built. Both use copy(true) of the decoded chars rather than the pooled
            // buffers themselves, because those buffers go back to the pool in the finally below
            // and later conversions overwrite them.
            if (m_outputSequence.getNameTable() != null) {
                m_names[name] = m_outputSequence.getNameTable().get(charNamespaceURI != null ? charNamespaceURI.copy(true) : null, charLocalName.copy(true));
            } else {
                m_names[name] = new QName(charNamespaceURI != null ? charNamespaceURI.copy(true) : null, charLocalName.copy(true));
            }
        } finally {
            if (charNamespaceURI != null) {
                release(charNamespaceURI);
                charNamespaceURI = null;
            }
            if (charLocalName != null) {
                release(charLocalName);
                charLocalName = null;
            }
        }
    }

    // Decodes UTF-8 bytes and appends them to the given buffer.
    protected CharArrayReference convert(UnsyncStringBuffer unsyncStringBuffer,
                                         ByteArrayReference byteArrayReference) {
        if (byteArrayReference != null) {
            byte[] fromArray = byteArrayReference.getArray();
            int fromOffset = byteArrayReference.getOffset();
            int fromLength = byteArrayReference.getLength();
            int count = fromOffset + fromLength;
            for (int i = fromOffset; i < count; i++) {
                byte next = fromArray[i];
                if ((next & 0x80) == 0) {
                    unsyncStringBuffer.append((char)next);
                } else if ((next & 0xe0) == 0xe0) {
                    i++;
                    int high = ((next & 0x0f) << 12) | ((fromArray[i] & 0x3f) << 6);
                    int middle = (fromArray[i] & 0x0003) << 6;
                    i++;
                    unsyncStringBuffer.append((char)(high | (middle | (fromArray[i] & 0x3f))));
                } else {
                    // Two-byte sequence: masks 0x1c and 0x03 together take the lead byte's low
                    // five bits, matching the 0x1f mask in the pooled convert.
                    i++;
                    unsyncStringBuffer.append((char)(((next & 0x1c) << 6) | (((next & 0x03) << 6) | (fromArray[i] & 0x3f))));
                }
            }
            return unsyncStringBuffer;
        } else {
            return null;
        }
    }
}
