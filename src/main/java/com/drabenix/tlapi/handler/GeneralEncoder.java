package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/** An <code>AbstractEncoder</code> that wraps a
 * <code>CharsetEncoder</code>. */
class GeneralEncoder extends AbstractEncoder {

  /** The official IANA label encoding used on the document stream. */
  private String m_encoding;
  /** The converter wrapped by this class. */
  private CharsetEncoder m_converter;
  /** A char array buffer to do character decoding before calling the wrapped
   * <code>CharsetEncoder</code>. */
  private char[] m_charBuffer;
  /** A byte array buffer for the encoded bytes to write to a buffer. */
  private byte[] m_byteBuffer;
  /* The default size of the char and byte buffers. */
  private static final int DEFAULT_BUFFER_SIZE = 2048;

  /** Construct with the specific encoding name. An
   * <code>UnsupportedEncodingException</code> is thrown if the wrapped
   * converter does not support this encoding. */
  public GeneralEncoder(final String encoding) throws
      UnsupportedEncodingException {
    super();
    assert encoding != null : "GeneralEncoder(): encoding is null.";
    m_encoding = encoding;
    // An encoding the JDK does not know (or cannot encode) leaves the constructor as
    // UnsupportedEncodingException. Characters the encoding cannot hold become its replacement.
    try {
      m_converter = Charset.forName(m_encoding).newEncoder()
          .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    } catch (IllegalArgumentException | UnsupportedOperationException e) {
      throw new UnsupportedEncodingException(m_encoding);
    }
    // render decodes and converts input in chunks of at most this many characters.
    m_charBuffer = new char[DEFAULT_BUFFER_SIZE];
    m_byteBuffer = new byte[DEFAULT_BUFFER_SIZE];
  }

  /** Implementation of rendering general encoded data onto an InfoSet. */
  public int render(final ByteArrayReference byteArrayReference,
                    final UnsyncByteBuffer secondary,
                    final byte[] array,
                    final int offset,
                    final int count) throws IOException {
    assert byteArrayReference != null :
        "GeneralEncoder::render(): byteArrayReference is null.";
    assert secondary != null :
        "GeneralEncoder::render(): secondary is null.";
    byte[] targetArray = byteArrayReference.getArray();
    int off = byteArrayReference.getOffset();
    int len = byteArrayReference.getLength();
    int i = offset;
    int finish = i + count;
    int bytesConverted = 0;
    // The input is UTF-8. Output fills the byteArrayReference window first and the overflow goes
    // to secondary. With a window of 10 and 14 converted bytes, 10 are copied, 4 appended and 10
    // returned.
    while (i < finish) {
      int charCount = 0;
      // Continuation bytes are read without checking finish, so count must cover whole UTF-8
      // sequences.
      while (i < finish &&
             charCount < m_charBuffer.length) {
        // determine the UCS-16 char for this UTF-8 character
        byte b0 = array[i];
        ++i;
        if ((b0 & 0x80) == 0) {
          // char range 0 to 7F
          m_charBuffer[charCount] = (char)b0;
        } else if ((b0 & 0xf0) == 0xe0) {
          // 3-byte sequence starting with 1110
          m_charBuffer[charCount] = (char)(
                                            ((b0&0xf) << 12) |
                                            ((array[i++] & 0x3f) << 6) |
                                            (array[i++]&0x3f)
                                          );
          
        } else {
          // 2-byte sequence starting with 110
          m_charBuffer[charCount] = (char)
                                    ((b0 & 0x1f) << 6 | array[i++] & 0x3f);
        }
        ++charCount;
      }
      // Primed to OVERFLOW so the conversion loop runs at least once; it repeats while the
      // converter has more bytes than m_byteBuffer holds. endOfInput stays false so that the
      // encoder keeps its state between calls.
      CharBuffer in = CharBuffer.wrap(m_charBuffer, 0, charCount);
      CoderResult result = CoderResult.OVERFLOW;
      while (result.isOverflow()) {
        java.nio.ByteBuffer out = java.nio.ByteBuffer.wrap(m_byteBuffer);
        result = m_converter.encode(in, out, false);
        bytesConverted = out.position();
        if (targetArray != null && len != 0) {
          // The comparison is strict, so output that exactly fills the window takes the else
          // branch: it appends nothing and sets len to 0. After that, all output goes to
          // secondary.
          if (bytesConverted < len) {
            System.arraycopy(m_byteBuffer,
                             0,
                             targetArray,
                             off,
                             bytesConverted);
            off += bytesConverted;
            len -= bytesConverted;
          } else {
            System.arraycopy(m_byteBuffer,
                             0,
                             targetArray,
                             off,
                             len);
            secondary.append(m_byteBuffer,
                             len,
                             bytesConverted - len);
            len = 0;
          }
        } else {
          secondary.append(m_byteBuffer,
                           0,
                           bytesConverted);
        }
      }
    }
    // The number of bytes written into the window, excluding what went to secondary.
    return byteArrayReference.getLength() - len;
  };

  /** Implementation of rendering one general encoded character onto an
   * InfoSet. */
  public int render(final ByteArrayReference byteArrayReference,
                    final UnsyncByteBuffer secondary,
                    final char ch) throws IOException {
    assert byteArrayReference != null :
        "GeneralEncoder::render(): byteArrayReference is null.";
    assert secondary != null :
        "GeneralEncoder::render(): secondary is null.";
    // Shares m_charBuffer and m_byteBuffer with the bulk render, overwriting their contents.
    m_charBuffer[0] = ch;
    java.nio.ByteBuffer out = java.nio.ByteBuffer.wrap(m_byteBuffer);
    m_converter.encode(CharBuffer.wrap(m_charBuffer, 0, 1), out, false);
    int returnedBytes = out.position();
    byte[] array = byteArrayReference.getArray();
    int offset = byteArrayReference.getOffset();
    int length = byteArrayReference.getLength();
    // With no window, every byte goes to secondary and 0 is returned.
    if (array == null || length == 0) {
      secondary.append(m_byteBuffer, 0, returnedBytes);
      return 0;
    }
    if (returnedBytes <= length) {
      System.arraycopy(m_byteBuffer, 0, array, offset, returnedBytes);
      return returnedBytes;
    }
    System.arraycopy(m_byteBuffer, 0, array, offset, length);
    secondary.append(m_byteBuffer, length, returnedBytes - length);
    return length;
  }

  /** Implementation which returns the general encoding of UTF-8 data passed to
   * ths method. This is used for example in document and entity declarations,
   * where encoding meta-data must be included in the stream. */
  public byte[] encode(final ByteArrayReference name) {
    assert name != null : "GeneralEncoder::encode(): name is null.";
    try {
      // Decodes the UTF-8 bytes into a String, then re-encodes them in the stream encoding.
      return new String(name.getArray(),
                        name.getOffset(),
                        name.getLength(),
                        "UTF-8").getBytes(m_encoding);
    } catch (UnsupportedEncodingException usex) {
      // Callers must handle null, returned when String.getBytes rejects the encoding name.
      return null;
    }
  }

  public final byte[] getByteOrderMark() {
    // No byte order mark is written for these encodings.
    return ABSENT_BOM;
  }
}
