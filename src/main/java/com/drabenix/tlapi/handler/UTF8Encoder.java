package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

/**
 * A UTF-8 encoder.
 */
class UTF8Encoder extends AbstractEncoder
{
    /** the encoding. */
    protected final String m_encoding;
    /**
     * Constructor
     * @param encoding Encoding used for the output.
     */
    public UTF8Encoder(String encoding) {
        super();
        assert encoding != null : "UTF8Encoder(): encoding is null.";
        m_encoding = encoding;
    } // <init>(java.lang.String)

    /**
     * Static function to see if this encoder instantiation should be called.
     *
     * @param encoding the encoding to use.
     *
     * @return a boolean letting the caller know whether they should use this
     *         class to encode the data in utf-8.
     */
    public static boolean canEncode(String encoding) {
        assert encoding != null : "UTF8Encoder::encode(): encoding is null.";
        // Only exact, case-sensitive names are accepted. ASCII qualifies because its bytes are
        // already UTF-8 and pass through unchanged.
        return encoding.equals("UTF-8") ||
               encoding.equals("ASCII") ||
               encoding.equals("US-ASCII");
    }
    /**
     * Write the given ByteArrayReference to the stream encoded in the current
     * m_encoding.  Usually expects there to be only asci in the stream; since
     * usually one only uses this on element names.
     * @param name the string to output.
     * @return the byte array correctly encoded.  this can actually be UTF-8.
     */
    public byte[] encode(ByteArrayReference name) {
        assert name != null : "UTF8Encoder::encode(): name is null.";

        // The input is already in the output form, so encoding is only a copy.
        return name.copyBytes();
    } // encode(ByteArrayReference)
    /**
     * Render the utf-8 bytes.  They are already in utf-8 anyway.  This 
     * function is usually called for elements names.
     *
     * @param primary  a ByteArrayReference to render to.
     * @param secondary    a ByteBuffer to append to if the byte array is full.
     * @param source       the bytes to render.
     * 
     * @return the number of bytes written to the byte array.
     */
    public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, ByteArrayReference source) {
        assert primary != null : "UTF8Encoder::render(): buffer is null.";
        assert source != null : "UTF8Encoder::render(): string is null.";

        byte[] arrayToRenderTo = primary.getArray();
        int arraySize;
        int size;

        // With no primary array, all of source goes to secondary and nothing counts as written to
        // primary.
        if (arrayToRenderTo == null) {
            secondary.append(source);
            return 0;
        }
        // just copy the element name.
        arraySize = primary.getLength();
        size = source.getLength();
        // The test is strictly less than. When source exactly fills primary, it takes the path
        // below, which calls append with a length of zero. With 4 bytes of room and 10 bytes of
        // source, 4 are copied, 6 are appended, and 4 is returned.
        if (size < arraySize) {
            System.arraycopy(source.getArray(), source.getOffset(), arrayToRenderTo, primary.getOffset(), size);
            return size;
        }

        System.arraycopy(source.getArray(), source.getOffset(), arrayToRenderTo, primary.getOffset(), arraySize);
        secondary.append(source, arraySize, size - arraySize);
        return arraySize;
    } // render(ByteArrayReference, UnsyncByteBuffer, ByteArrayReference)
    /**
     * Actually write out the utf-8 string.
     *
     * @param source       the source characters.
     * @param primary  the byte array to render to.
     * @param secondary    ByteBuffer to overflow to.
     *
     * @return the number of bytes written to the byte array.
     */
    public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, byte[] source) {
        assert secondary != null : "UTF8Encoder::render(): secondary is null.";
        assert source != null : "UTF8Encoder::render(): string is null.";
        
        byte[] arrayToRenderTo = primary.getArray();
        int arraySize;
        int size;

        if (arrayToRenderTo == null) {
            secondary.append(source);
            return 0;
        }
        // just copy the element name.
        arraySize = primary.getLength();
        size = source.length;   
        // A primary with an array but zero length also falls below: nothing is copied, everything
        // is appended, and 0 is returned.
        if (size < arraySize) {
            System.arraycopy(source, 0, arrayToRenderTo, primary.getOffset(), size);
            return size;
        }

        System.arraycopy(source, 0, arrayToRenderTo, primary.getOffset(), arraySize);
        // The tail starts at index arraySize of source because the copy above began at index 0.
        secondary.append(source, arraySize, size - arraySize);
        return arraySize;
    } // render(ByteArrayReference, UnsyncByteBuffer, byte[])

    /**
     * Actually write out the utf-8 string.
     *
     * @param primary the byte array to render to.
     * @param secondary ByteBuffer to overflow to.
     * @param bytes the utf-8 encoded source.
     * @param offset the position in the byte array to start at.
     * @param length the number of bytes to encode.
     *
     * @return the number of bytes written to the byte array.
     *
     * @exception java.io.IOException occurs when there is an error writing 
     *            the output.
     */    
    public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, byte[] bytes, int offset, int length) throws IOException {
        assert secondary != null : "UTF8Encoder::render(): secondary is null.";
        assert bytes != null : "UTF8Encoder::render(): string is null.";
        
        byte[] arrayToRenderTo = primary.getArray();
        int arraySize;
        int size;

        if (arrayToRenderTo == null) {
            secondary.append(bytes, offset, length);
            return 0;
        }
        // just copy the element name.
        arraySize = primary.getLength();
        size = length;
        if (size < arraySize) {
            System.arraycopy(bytes, offset, arrayToRenderTo, primary.getOffset(), size);
            return size;
        }

        System.arraycopy(bytes, offset, arrayToRenderTo, primary.getOffset(), arraySize);
        // The source range starts at offset, so the overflowing tail starts at offset + arraySize.
        secondary.append(bytes, offset + arraySize, size - arraySize);
        return arraySize;
    } // render(ByteArrayReference, UnsyncByteBuffer, byte[], int, int)

    /**
     * Render the utf-8 character.
     *
     * @param primary  a ByteArrayReference to render to.
     * @param secondary    a ByteBuffer to append to if the byte array is full.
     * @param character    the char to encode.
     * 
     * @return the number of bytes written to the byte array.
     */
    public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, char character) {
        assert primary != null : "UTF8Encoder::render(): primary is null.";                                                                          
        assert secondary != null : "UTF8Encoder::render(): secondary is null.";                                                                                            
        byte[] arrayToRenderTo = primary.getArray();                                                                                     
        // Only the low eight bits of the char are kept, and a single byte stands for the same
        // character in UTF-8 only below 0x80.
        if (arrayToRenderTo == null || primary.getLength() == 0) {                                                                                           
            secondary.append((byte)character);
            return 0;                                                                                                                                   
        } else {
            arrayToRenderTo[primary.getOffset()] = (byte)character;
            return 1;                                                                                                                                   
        }
    } // render(ByteArrayReference, UnsyncByteBuffer, char)
    
    /**
     * There is no byte order mark written out for the US-ASCII/UTF-8 encodings.
     *
     * @return ABSENT_BOM, nothing is written out.
     */
    public final byte[] getByteOrderMark() {
        return ABSENT_BOM;
    } // getByteOrderMark()
}
