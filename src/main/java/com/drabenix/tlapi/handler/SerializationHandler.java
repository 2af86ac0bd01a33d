/*
 * Turns the callbacks an Unmarshaller makes during processNext into XML bytes and offers them as
 * an InputStream, so reading pulls the document one item at a time. Each read runs next(), which
 * has the unmarshaller call the store methods. Those methods render markup through m_encoder into
 * m_current, the caller's array attached by read, and bytes that do not fit stay in m_buffer for
 * later reads. Start tags stay open after renderElement so attributes and namespaces can follow.
 * The next event finishes them through closeElements, which also writes end tags from the
 * m_elements stack. m_streaming and m_match carry a value, a section or a partial "]]>" across
 * chunked calls.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SerializationHandler extends InputStream implements ResultHandler {
	/**
	 * Starts with an empty element stack and a 32-slot name cache bound to the unmarshaller's name
	 * table. UTF-8 is set as an implicit encoding, so no XML declaration is added unless a later
	 * public setEncoding makes the encoding explicit.
	 */
	public SerializationHandler(Unmarshaller unmarshaller) {
		assert (unmarshaller != null):
			"UnmarshallingSerializer(): unmarshaller is null.";

		this.m_unmarshaller = unmarshaller;

		this.m_elements = new Stack();
		this.m_names = new byte[NAME_TABLE_SIZE][];
		this.m_depth = -1;
		this.m_streaming = false;
		this.m_buffer = new UnsyncByteBuffer();
		this.m_current = new ByteBuffer();
		this.m_hasNext = true;
		this.setNameTable(unmarshaller.m_nameTable);

		try {
			setEncodingImplicit("UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false : "Setting the encoding to UTF-8 failed.";
		}
		
	}
	
	/**
	 * Returns the next byte, or -1 once the unmarshaller has no more items and m_buffer is
	 * drained.
	 */
	public int read() throws IOException {
		assert (m_buffer != null) : "UnmarshallingSerializer::read(): m_buffer is null.";
		
		// If there is data in the buffer, give this back first.
		if (m_bufferOffset < m_buffer.getLength()) {
			// Masked to 0-255 so a byte such as 0xFF is not returned as -1, the end-of-stream
			// value.
			return m_buffer.byteAt(m_bufferOffset++) & 0xff;
		}

		// No data in the buffer; need to fill.
		
		for(;;) {
			if (m_isDone) break;
			if (m_bufferOffset < m_buffer.getLength()) break;

			// m_current is attached to no array, so output rendered during next() goes to
			// m_buffer; the loop repeats because an item can render no bytes, e.g. storeDocument
			// without an explicit encoding.
			m_buffer.clear();
			m_bufferOffset = 0;
			m_current.attach(null, 0, 0);
			
			try {
				next(); 
			} catch (IOException e){
				throw e;
			} catch (Exception e) {
				IOException ex = new IOException();
				ex.initCause(e);
				throw ex;
			}
		}
		
		// If data was added to the buffer then return this; else return EOF
		return (m_isDone && m_bufferOffset >= m_buffer.getLength()) ? -1 : m_buffer.byteAt(m_bufferOffset++) & 0xff;
	}

	/**
	 * Fills b from offset: leftover bytes in m_buffer come first, then m_current is attached to
	 * the rest of b so next() renders into the caller's array until it is full or the document
	 * ends.
	 */
	public int read(byte b[], int offset, int length) throws IOException {
	    assert (b != null):
	    	"UnmarshallingSerializer::read(): buffer is null.";

	    assert (offset >= 0 && offset + length <= b.length):
	        "UnmarshallingSerializer::read(): offset and length out of bounds.";

	    assert (m_buffer != null):
	    	"UnmarshallingSerializer::read(): m_buffer is null.";

	    int bytesRead = 0;
		
		int bytesLeft = m_buffer.getLength() - m_bufferOffset ;
		
		if (bytesLeft > 0) {
			// A request smaller than the leftover takes only part of it and leaves the rest for
			// the next read.
			if (length < bytesLeft) {
				System.arraycopy(m_buffer.getArray(), m_bufferOffset, b, offset, length);
				m_bufferOffset += length;
				bytesRead = length;
			} else {
				System.arraycopy(m_buffer.getArray(), m_bufferOffset, b, offset, bytesLeft);
				// All leftover bytes fit, so the buffer is emptied and its offset reset before new
				// output is rendered.
				m_bufferOffset = 0;
				bytesRead = bytesLeft; 
				m_buffer.clear();
			}
		}
		

		// No data in the buffer; need to fill.
	    if (!m_isDone) {
		    m_current.attach(b, offset +  bytesRead, length - bytesRead);
	
			while (!m_current.isFull() && !m_isDone) {
				try {
					next(); 
				} catch (IOException e){
					throw e;
				} catch (Exception e) {
					IOException ex = new IOException();
					ex.initCause(e);
					throw ex;
				}
			}
	
			return m_current.isFull() ? length : length - m_current.getLength();
	    }
		
	    // Reached only once done: returns the leftover count, or -1 if there was none.
	    return (bytesRead == 0) && m_isDone ? -1 : bytesRead;
	}

	/**
	 * Only drops the unmarshaller; buffered bytes and element state are left as they are.
	 */
	public void close() throws IOException {
		m_unmarshaller = null;
	}

	protected Unmarshaller m_unmarshaller;
	protected AbstractEncoder m_encoder;

	/**
	 * Depth of the innermost element on m_elements; closeElements pops while the new event's depth
	 * is not deeper, decrementing it once per pop.
	 */
	protected int m_depth;
	protected boolean m_streaming;
	/**
	 * Holds two entries per open element, the encoded local name pushed first and the prefix
	 * second; both are null for a nil element, which needs no end tag.
	 */
	protected Stack m_elements;
	/**
	 * State of the last start tag: null when none is open, TRUE to finish it with '>', FALSE to
	 * finish a nil element with '/>'.
	 */
	protected Boolean m_needGT;
	/**
	 * Count, 0 to 2, of the trailing ']' or '-' bytes seen; storeText, storeCData and storeComment
	 * share it, and it is kept across chunks.
	 */
	protected int m_match;
	protected String m_encoding;
	protected int m_referenceCount;

	/**
	 * Window on the array being filled; each render or write result is passed to advance to move
	 * it forward.
	 */
	protected ByteBuffer m_current;
	protected UnsyncByteBuffer m_buffer;
	/**
	 * Index of the next byte of m_buffer to hand out.
	 */
	protected int m_bufferOffset;
	protected boolean m_isDone;
	protected NameTable m_nameTable;
	/**
	 * Encoded local names cached by name-table index and filled on first use by addName.
	 */
	protected byte[][] m_names;
	protected boolean m_isAllMode;
	/**
	 * When false, next() marks the stream done without asking the unmarshaller.
	 */
	protected boolean m_hasNext;
	protected boolean m_isXMLDeclWritten;
	/**
	 * True only after the public setEncoding; checkXMLDecl then writes a declaration if none was
	 * stored, and storeDocument writes a byte-order mark.
	 */
	protected boolean m_wasEncodingExplicit;

	/**
	 * Initial size of m_names and the step it grows by.
	 */
	protected final static int NAME_TABLE_SIZE = 32;

	private static final byte DOCTYPE_OPENER[] =	{'<', '!', 'D', 'O', 'C', 'T', 'Y', 'P', 'E'};
	private static final byte COMMENT_OPENER[] =	{'<', '!', '-', '-'};	
	private static final byte COMMENT_CLOSER[] =	{'-', '-', '>'};
	private static final byte CDATA_OPENER[] =		{'<', '!', '[', 'C', 'D', 'A', 'T', 'A', '['};
	protected static final byte CDATA_CLOSER[] =	{']', ']', '>'};
	protected static final byte PI_OPENER[] =		{'<', '?'};
	protected static final byte XML_OPENER[] =		{'<', '?', 'x', 'm', 'l'};
	protected static final byte PI_CLOSER[] =		{'?', '>'};
	protected static final byte XMLNS[] =			{'x', 'm', 'l', 'n', 's'};

	protected static final byte LT[] =				{'&', 'l', 't', ';'};
	protected static final byte AMP[] =				{'&', 'a', 'm', 'p', ';'};
	protected static final byte QUOTE[] =			{'&', 'q', 'u', 'o', 't', ';'};

	
	private static final byte ENCODING[] =			{'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g'};
	private static final byte VERSION[] =			{'v', 'e', 'r', 's','i', 'o', 'n'};
	private static final byte STANDALONE[] =		{'s','t','a','n','d','a','l','o','n','e'};
	private static final ByteArrayReference DEFAULT_VERSION = new ByteArraySequence(new byte[]{'1','.','0'});
	/**
	 * Written in place of '>' to break up "]]>" or "-->".
	 */
	protected static final byte[] GT = new byte[]{'&', 'g', 't', ';'};

	/**
	 * Clears buffered output, the element stack and the pending start tag so the handler can serve
	 * another document; the encoding and the name cache are kept.
	 */
	public final void reset() {
		m_buffer.clear();
		m_elements.clear();
		m_bufferOffset = 0;
		m_depth = 0;
		m_needGT = null;
		m_isDone = false;
		m_isXMLDeclWritten = false;
	}

	/**
	 * Cached names are indexed by the table's ids, so a different table discards them all; passing
	 * the same table keeps the cache.
	 */
	public void setNameTable(NameTable nameTable) {
		assert (nameTable != null):
			"SerializationHandler::setNameTable(): nameTable is null.";

		if (m_nameTable != nameTable) {
			Arrays.fill(m_names, null);
			m_nameTable = nameTable;
		}
	}

	/**
	 * Writes the encoder's byte-order mark only when the encoding was set explicitly; the implicit
	 * UTF-8 default gets none.
	 */
	public final void storeDocument(long instanceId, ByteArrayReference documentURI) throws Exception {
		if (m_wasEncodingExplicit) {
			m_current.advance(m_encoder.render(m_current, m_buffer, m_encoder.getByteOrderMark()));
		}
	}

	/**
	 * Writes ' xmlns', then ':prefix' if there is one, then '="' and the URI. When isComplete is
	 * false the closing quote is deferred, and the next call, with m_streaming true, appends only
	 * more URI.
	 */
	public final void storeNamespace(long lInstanceId, ByteArrayReference prefix, ByteArrayReference namespaceURI,
							   	  int depth, AttributeMarkup attributeMarkup, boolean isComplete) throws Exception {
		
		assert (m_current != null):
			"SerializationHandler::storeNamespace(): m_current is null.";
		
		if (!m_streaming) {
			m_current.advance(m_encoder.render(m_current, m_buffer, (char) 0x20));
			m_current.advance(m_encoder.render(m_current, m_buffer, XMLNS));
			if (prefix != null) {
				m_current.advance(m_encoder.render(m_current, m_buffer, ':'));
				m_current.advance(m_encoder.render(m_current, m_buffer, prefix));
			}

			m_current.advance(m_encoder.render(m_current, m_buffer, '='));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}

		m_current.advance(m_encoder.render(m_current, m_buffer, namespaceURI));

		if (isComplete) {
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}
		
		m_streaming = !isComplete;
	}

	
	/**
	 * The name is cached only at the start of a value; continuation chunks go straight to
	 * renderAttribute.
	 */
	public void storeAttribute(long instanceId, ByteArrayReference prefix, int name, ByteArrayReference value,
			 			 int depth, TypeAnnotation annotation, AttributeMarkup attributeMarkup, boolean isComplete) throws Exception {
		
    	if (!m_streaming) preStoreAttribute(prefix, name, value, annotation, attributeMarkup, isComplete);
		renderAttribute(prefix, name, value, depth, annotation, attributeMarkup, isComplete);
		
		m_streaming = !isComplete;
	}
	
	/**
	 * Closes any open start tag, then passes data to write, the same call used for cached names,
	 * rather than render, with no escaping.
	 */
	public final void storeBinary(long instanceId, ByteArrayReference contentType, ByteArrayReference data, 
				int depth, boolean isComplete) throws Exception {

		closeElements(m_current, depth, null, false);
		m_current.advance(m_encoder.write(m_current, m_buffer, data));
	}
	
	/**
	 * The section is opened only when not continuing a chunk and closed when isComplete.
	 */
	public final void storeCData(long instanceId, ByteArrayReference data, int depth, boolean isComplete)  throws Exception {
		closeElements(m_current, depth, null, false);

		if (!m_streaming) {
			m_current.advance(m_encoder.render(m_current, m_buffer, CDATA_OPENER));
		}
		
		byte[] array = data.getArray();
		final int offset = data.getOffset();
		final int length = offset + data.getLength();

		int current = offset;
		
		// Scan through string looking for the end of the CDATA section.
		for (int i = offset; i < length; i++) {
			byte b = array[i];
			
			// A run of ']' counts up to two; further ']' keep it at 2, so "]]]>" is still caught.
			if (b == ']') {
				if (m_match < 2) {
					m_match++;
				} else {
					m_match = 2;
				}
					
			} else if (b == '>' && m_match == 2) {
				// Uh, oh.  The end CDATA marker has appeared, need to fix.
				m_current.advance(m_encoder.render(m_current, m_buffer, array, current, i - current));
				// Breaks up a "]]>" that would end the section early: the run up to the '>' is
				// written, then "&gt;". For data "a]]>b" the output is "a]]&gt;b".
				m_current.advance(m_encoder.render(m_current, m_buffer, GT));
				m_match = 0;

				current = i + 1;
			} else {
				m_match = 0;
			}
				
		}
		
		// Writes what remains after the last break; a trailing ']' run stays counted in m_match
		// for the next chunk.
		m_current.advance(m_encoder.render(m_current, m_buffer, array, current, length - current));

		if (isComplete) {
			// Reset so a run from this section does not carry into the next text or section.
			m_match = 0;
			m_current.advance(m_encoder.render(m_current, m_buffer, CDATA_CLOSER));
		}

		m_streaming = !isComplete;
	}

	/**
	 * Works like storeCData, counting '-' runs; startTag is true, so a top-level comment can first
	 * trigger the implicit XML declaration.
	 */
	public final void storeComment(long instanceId, ByteArrayReference data, int depth, boolean isComplete) throws Exception {
		closeElements(m_current, depth, null, true);

		if (!m_streaming) {
			m_current.advance(m_encoder.render(m_current, m_buffer, COMMENT_OPENER));
		}

		byte[] array = data.getArray();
		final int offset = data.getOffset();
		final int length = offset + data.getLength();

		int current = offset;

		// Scan through string looking for the end of the comment.
		for (int i = offset; i < length; i++) {
			byte b = array[i];
			
			if (b == '-') {
				if (m_match < 2) {
					m_match++;
				} else {
					m_match = 2;
				}
					
			} else if (b == '>' && m_match == 2) {
				// Uh, oh.  The end comment marker has appeared, need to fix.
				m_current.advance(m_encoder.render(m_current, m_buffer, array, current, i - current));
				// Same as in storeCData: "a-->b" becomes "a--&gt;b", so the comment is not closed
				// early.
				m_current.advance(m_encoder.render(m_current, m_buffer, GT));
				m_match = 0;

				current = i + 1;
			} else {
				m_match = 0;
			}
				
		}
		
		m_current.advance(m_encoder.render(m_current, m_buffer, array, current, length - current));

		if (isComplete) {
			m_match = 0;
			m_current.advance(m_encoder.render(m_current, m_buffer, COMMENT_CLOSER));
		}

		m_streaming = !isComplete;
	}

	/**
	 * preStoreElement closes earlier content and records the element on the stack, then
	 * renderElement writes '<', the prefix and the name.
	 */
	public void storeElement(long instanceId, ByteArrayReference prefix, int name, int depth, ElementAnnotation annotation, 
					   boolean isNil) throws Exception {
		preStoreElement(prefix, name, depth, annotation, isNil);
		renderElement(prefix, name, depth, annotation, isNil);
	}

	/**
	 * Writes '<?', the target, the given whitespace and the data, and '?>' once isComplete;
	 * chunked data continues without the opener.
	 */
	public void storePI(long instanceId, ByteArrayReference target, ByteArrayReference data, int depth, 
				  ByteArrayReference whiteSpace, boolean isComplete) throws Exception {
		closeElements(m_current, depth, null, true);

		if (!m_streaming) {
			m_current.advance(m_encoder.render(m_current, m_buffer, PI_OPENER));
			m_current.advance(m_encoder.render(m_current, m_buffer, target));
			m_current.advance(m_encoder.render(m_current, m_buffer, whiteSpace));	
		}
		m_current.advance(m_encoder.render(m_current, m_buffer, data));

		if (isComplete) {
			m_current.advance(m_encoder.render(m_current, m_buffer, PI_CLOSER));
		}

		m_streaming = !isComplete;
	}

	/**
	 * Closes any open start tag, then writes data with '<' and '&' escaped. A trailing ']' run
	 * that might start "]]>" is held in m_match until the next chunk, or written as is when
	 * isComplete.
	 */
	public void storeText(long instanceId, ByteArrayReference data, int depth, boolean isComplete) throws Exception {
		closeElements(m_current, depth, null, false);

		int current;
		int i;
		int offset = data.getOffset();
		byte[] array = data.getArray();
		byte b;
		final int length = offset + data.getLength();

		// m_match carries a ']' run left at the end of the previous text chunk; the first bytes of
		// this chunk decide whether it was a "]]>" that must become "]]&gt;".
		if (m_match > 0) {
			// The last string ended with partial CDATA end marker
			if (m_match == 1) {
				// We had an even partial marker, now check for odd
				if (offset < length) {
					if (array[offset] == ']') {
						m_match++;
						offset++;
						// If this chunk was a lone ']', m_match stays 2 with nothing written and
						// offset at length, so the loop below does nothing.
						if (offset < length) {
							if (array[offset] == '>') {
								// Uh, oh.  Found end of partial.
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, GT));
								offset++;
							} else {
								// Not end: the held ']' is written and the loop scans from the second
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								offset--;
							}
							m_match = 0;
						} 
					} else {
						m_match = 0;
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
					}	 
				} 
			} else if (m_match == 2) {
				// The two held-back ']' are written now, followed by &gt; if this chunk opens with
				// '>', or by its first byte otherwise. An empty chunk leaves m_match at 2 for the
				// next call.
				if (offset < length) {
					// Must have found odd partial
					if (array[offset] == '>') {
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						m_current.advance(m_encoder.render(m_current, m_buffer, GT));
						offset++;
					} else {
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
					}
					m_match = 0;
				}
			}
		}

		current = offset;

		// Escapes '<' and '&', and writes "]]>", which XML forbids in character data, as "]]&gt;".
		// Every other byte is copied in runs starting at current.
		for (i = offset; i < length; i++) {
			b = array[i];
			if (b == '<') {
				// Copy up to the break
				m_current.advance(m_encoder.render(m_current, m_buffer, array, current, i - current));
				m_current.advance(m_encoder.render(m_current, m_buffer, LT));
				current = i + 1;
			} else if (b == '&') {
				// Copy up to the break
				m_current.advance(m_encoder.render(m_current, m_buffer, array, current, i - current));
				m_current.advance(m_encoder.render(m_current, m_buffer, AMP));
				current = i + 1;
			} else if (b == ']') {
				// Copy up to ']'
				m_current.advance(m_encoder.render(m_current, m_buffer, array, current, i - current));
				current = i + 1;

				if (i + 1 >= length) {
					if (!isComplete) {
						// Can't tell yet; the ']' is held back and the next chunk writes it.
						m_match = 1;
					} else {
						// Last chunk: stepping current back puts the ']' into the final copy
						// below.
						current--;
					}
				} else {
					i++;
					if (array[i] == ']') {
						if (i + 1 >= length) {
							// Two were present, can't tell just yet
							if (!isComplete) {
								// Both ']' are held back by moving current past them, and the
								// next chunk writes them.
								m_match = 2;
								current = i + 1;
							} else {
								// Last chunk: current moves back to the first ']' so the final
								// copy writes both.
								current--;
							}
						} else {
							i++;
							// A full "]]>" becomes "]]&gt;"; for any other third byte the first ']'
							// is written and the loop scans again from the second, e.g. "]]x".
							if (array[i] == '>') {
								// Uh, oh.  Found illegal end CDATA_CLOSER
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, GT));
								current = i + 1;
							} else {
								// Not end, need to output the first ']'
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								current = i - 1;
								i -= 2;
							}
						}
					} else {
						// Not end, need to output the first ']'
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						// Steps back so the loop revisits the byte after the ']', which may itself
						// be '<' or '&'; current already points to it.
						i--;
					}
				}
			}
		}
		
		// Skipped when current is at length, e.g. when ']' bytes were held back.
		if (current < length) {
			m_current.advance(m_encoder.render(m_current, m_buffer, array, current, length - current));
		}
	}

	/**
	 * Written verbatim after closing any open start tag; startTag true lets top-level whitespace
	 * trigger the implicit declaration.
	 */
	public final void storeWhiteSpace(long instanceId, ByteArrayReference data, int depth, boolean isComplete)  throws Exception {
		closeElements(m_current, depth, null, true);
		m_current.advance(m_encoder.render(m_current, m_buffer, data));
	}

	public final void storeXMLDeclaration(long instanceId, ByteArrayReference version, ByteArrayReference encoding, ByteArrayReference standalone,
			 		  		  ByteArrayReference original) throws Exception {
    	  // Set first, so checkXMLDecl never adds a second declaration.
    	  m_isXMLDeclWritten = true;
    	  
    	  // A declared encoding replaces only an implicit one; setEncoding marks it explicit, and
    	  // the new encoder's byte-order mark goes before the declaration.
    	  if (!m_wasEncodingExplicit && encoding != null) {
    		  setEncoding(encoding.toString("UTF-8"));
    		  m_current.advance(m_encoder.render(m_current, m_buffer, m_encoder.getByteOrderMark()));
    	  }
    	  
    	  assert (m_encoding != null):
        	  "SerializationHandler::storeXMLDeclaration(): encoding should be set at this point.";
    	  m_current.advance(m_encoder.render(m_current, m_buffer, XML_OPENER));
    	  
    	  if (version != null) {
    		m_current.advance(m_encoder.render(m_current, m_buffer, (char) 0x20));
    		m_current.advance(m_encoder.render(m_current, m_buffer, VERSION));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '='));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
    		m_current.advance(m_encoder.render(m_current, m_buffer, version));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
    	  }

          if (encoding != null) {
        	m_current.advance(m_encoder.render(m_current, m_buffer, (char) 0x20));
    		m_current.advance(m_encoder.render(m_current, m_buffer, ENCODING));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '='));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
    		m_current.advance(m_encoder.render(m_current, m_buffer, encoding));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '"'));			
          }

    	  if (standalone != null) {
    		m_current.advance(m_encoder.render(m_current, m_buffer, (char) 0x20));
    		m_current.advance(m_encoder.render(m_current, m_buffer, STANDALONE));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '='));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
    		m_current.advance(m_encoder.render(m_current, m_buffer, standalone));
    		m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
    	  } 
    	  
    	  m_current.advance(m_encoder.render(m_current, m_buffer, PI_CLOSER));
	}

	
	/**
	 * Writes '<!DOCTYPE name ', the external id, and '[' with the internal declarations. A
	 * continuation chunk adds only more declarations. The final chunk adds ']' when there were
	 * declarations, then '>'.
	 */
	public final void storeDocTypeDeclaration(long instanceId, ByteArrayReference name, ByteArrayReference externalId, ByteArrayReference declarations,
                                  				DocTypeMarkup docTypeMarkup, boolean isComplete) throws Exception {
		// Runs first so an implicit declaration comes before the DOCTYPE.
		checkXMLDecl();
		

		if (!m_streaming) {
			m_current.advance(m_encoder.render(m_current, m_buffer, DOCTYPE_OPENER));
			m_current.advance(m_encoder.render(m_current, m_buffer, (char) 0x20));
			m_current.advance(m_encoder.render(m_current, m_buffer, name));
			m_current.advance(m_encoder.render(m_current, m_buffer, (char) 0x20));					

			if (externalId != null) {
				m_current.advance(m_encoder.render(m_current, m_buffer, externalId));
			}
		
			if (declarations != null) {
				m_current.advance(m_encoder.render(m_current, m_buffer, '['));
				m_current.advance(m_encoder.render(m_current, m_buffer, declarations));
			}			
		} else {
			m_current.advance(m_encoder.render(m_current, m_buffer, declarations));
		}
		
		if (isComplete) {
			if (declarations != null) {
				m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
			}
	
			m_current.advance(m_encoder.render(m_current, m_buffer, '>'));
		}
		m_streaming = !isComplete;			
	}
	
		  
    /**
     * Renders the value as is, with no escaping and without closing an open start tag.
     */
    public final void storeTypedValue(long instanceId, int type, ByteArrayReference value, boolean isComplete) throws Exception {
    	m_current.advance(m_encoder.render(m_current, m_buffer, value));
    }

    /**
     * Depth 0 is not deeper than any stacked element, so this writes the pending '>' or '/>' and
     * every remaining end tag.
     */
    public final void setComplete() throws Exception {
		closeElements(m_current, 0, null, false);
	}

	/**
	 * next() then goes on to the unmarshaller's following items instead of stopping when
	 * processNext reports none. m_hasNext comes from a first advance unless the caller already
	 * made one.
	 */
	public final void enableAllMode(boolean hasNextBeenCalled) throws IOException {
		m_isAllMode = true;
		m_hasNext = (hasNextBeenCalled || m_unmarshaller.next());
	}

	public final void setEncoding(String encoding) throws UnsupportedEncodingException {
		setEncoding(encoding, true);
	}

	final void setEncodingImplicit(String encoding) throws UnsupportedEncodingException {
		setEncoding(encoding, false);
	}

	/**
	 * Finishes the open start tag and records needGT for the tag about to be written. It then
	 * writes end tags for the elements the new event is not nested in. E.g. with <a> at depth 0,
	 * <b> at depth 1 and text at depth 1: b's tag gets '>', 1 <= 1 pops and writes </b>, then 1 <=
	 * 0 fails and <a> stays open.
	 */
	protected void closeElements(ByteBuffer current, int depth, Boolean needGT, boolean startTag) 
	    throws Exception {

		// Only top-level markup events, which pass startTag true at depth 0, may trigger the
		// implicit declaration; text and CDATA pass false.
		if (depth == 0 && startTag) checkXMLDecl();

		// There is a previous element that's been left open
		if (m_needGT != null) {
			if (m_needGT.booleanValue()) {
				// No need to close tag.  Just output '>' and be done.
				current.advance(m_encoder.render(current, m_buffer, '>'));
			} else {
				// The tag needs to be closed with '/>'
				current.advance(m_encoder.render(current, m_buffer, '/'));
				current.advance(m_encoder.render(current, m_buffer, '>'));
			}
		}

		// Set up next element
		m_needGT = needGT;

		// Go through stack and process all elements this one is
		// directly inside
		while (!m_elements.isEmpty() && depth <= m_depth) {
			// The prefix was pushed last, so it comes off first.
			ByteArrayReference prefix = (ByteArrayReference) m_elements.pop();
			byte[] localName = (byte[]) m_elements.pop();

			// A null local name marks a nil element, already closed with '/>'.
			if (localName != null) {
				// There is valid content
				current.advance(m_encoder.render(current, m_buffer, '<'));
				current.advance(m_encoder.render(current, m_buffer, '/'));
				if (prefix != null) {
					current.advance(m_encoder.render(current, m_buffer, prefix));
					current.advance(m_encoder.render(current, m_buffer, ':'));
				}
				// Cached names are already encoded, so they go through write rather than render.
				current.advance(m_encoder.write(current, m_buffer, localName));
				current.advance(m_encoder.render(current, m_buffer, '>'));
			}
			m_depth--;
		}
	}

	/**
	 * Encodes the name once with the current encoder and stores it at its table index; the slot
	 * must be empty.
	 */
	protected void addName(int name, ByteArrayReference arrayReference) {
		assert (name >= 0):
			"AbstractEncoder::addName(): index is negative.";

		assert (arrayReference != null):
			"AbstractEncoder::addName(): name is null.";

		// Expand names array, if needed
		ensureCapacity(name);

		assert (m_names[name] == null):
			"AbstractEncoder::addName(): duplicate name.";

		m_names[name] = m_encoder.encode(arrayReference);
	}

	/**
	 * Grows by at least 32 past the needed index, e.g. length 32 and name 40 give 64, while length
	 * 64 and name 100 give 132.
	 */
	protected void ensureCapacity(int name) {
		if (name >= m_names.length) {
			int newSize = m_names.length + NAME_TABLE_SIZE > name ?
	    		m_names.length + NAME_TABLE_SIZE :
				name + NAME_TABLE_SIZE;
			byte[][] newNames = new byte[newSize][];
			System.arraycopy(m_names, 0, newNames, 0, m_names.length);
			m_names = newNames;
		}
	}

	
	
	/**
	 * Has the unmarshaller deliver one item through the store callbacks; a false result marks the
	 * stream done.
	 */
	protected void next() throws Exception {

	    // With m_hasNext false the unmarshaller is not called and the stream is done.
	    if (!m_hasNext) {
	        m_isDone = true;
	        return;
	    }
		
		m_isDone = !m_unmarshaller.processNext(this);
		// In all mode, an item that yields nothing is followed by advancing the unmarshaller and
		// processing again. This repeats until an item yields output, or until next() reports
		// nothing left, which leaves m_isDone true.
		if (m_isDone && m_isAllMode) {
			do {
				if (!m_unmarshaller.next()) {
					return;
				}

				m_isDone = !m_unmarshaller.processNext(this);
			} while (m_isDone);
		}
	}

	protected void preStoreElement(ByteArrayReference prefix, int name, int depth, ElementAnnotation annotation, boolean isNil) throws Exception {
		assert (m_names != null):
    		"SerializationHandler::storeElement(): m_names is null.";

		assert (name >= 0):
    		"SerializationHandler::storeElement(): name is negative.";

		assert (m_nameTable != null):
    		"SerializationHandler::storeElement(): m_nameTable is null.";

		// Looks up and caches the local name on first use.
		if (name >= m_names.length || m_names[name] == null) {
			addName(name, m_nameTable.getLocalName(name));
		}

		assert (name < m_names.length && m_names[name] != null):
			"SerializationHandler::storeElement(): name is still not initialized.";
			
		// Take care of the last element
		closeElements(m_current, depth, isNil ? Boolean.FALSE : Boolean.TRUE, true);
		// The new element becomes the innermost; closeElements has already popped any that are not
		// its ancestors.
		m_depth = depth;

		if (isNil) {
			// If nil, store null
			m_elements.push(null);
			m_elements.push(null);
		} else {
			// If not nil, store name and prefix
			m_elements.push(m_names[name]);
			// The prefix is kept until the end tag, so a copy is pushed rather than the caller's
			// reference.
			m_elements.push(prefix != null ? prefix.copy(true) : null);
		}		

	}

	/**
	 * Leaves the start tag open; m_needGT decides how it is finished.
	 */
	protected void renderElement(ByteArrayReference prefix, int name, int depth, ElementAnnotation annotation, boolean isNil) throws Exception {
		m_current.advance(m_encoder.render(m_current, m_buffer, '<'));
		if (prefix != null) {
			m_current.advance(m_encoder.render(m_current, m_buffer, prefix));
			m_current.advance(m_encoder.render(m_current, m_buffer, ':'));
		}
		m_current.advance(m_encoder.write(m_current, m_buffer, m_names[name]));
	}
	
	/**
	 * Only makes sure the attribute's name is cached; it writes nothing.
	 */
	public void preStoreAttribute(ByteArrayReference prefix, int name, ByteArrayReference value, TypeAnnotation annotation, 
							  AttributeMarkup attributeMarkup, boolean isComplete) throws Exception {
		assert (m_current != null):
			"SerializationHandler::storeAttribute(): m_current is null.";
		
		assert (m_names != null):
			"SerializationHandler::storeAttribute(): m_names is null.";

		assert (name >= 0):
			"SerializationHandler::storeAttribute(): name is negative.";

		assert (m_nameTable != null):
			"SerializationHandler::storeAttribute(): m_nameTable is null.";
	
		if (name >= m_names.length || m_names[name] == null) {
			addName(name, m_nameTable.getLocalName(name));
		}

		assert (name < m_names.length && m_names[name] != null):
	    	"SerializationHandler::storeAttribute(): name is still not initialized.";

	}

	/**
	 * Writes the 'name="' header only at the start of a value, escapes the value, and adds the
	 * closing quote only when isComplete.
	 */
	public void renderAttribute(ByteArrayReference prefix, int name, ByteArrayReference value,
			 			 int depth, TypeAnnotation annotation, AttributeMarkup attributeMarkup, boolean isComplete) throws Exception {

		if (!m_streaming) {
			// The separating space is written only at depth above 0.
			if (depth > 0) {
				m_current.advance(m_encoder.render(m_current, m_buffer, ' '));
			}

			if (prefix != null) {
				m_current.advance(m_encoder.render(m_current, m_buffer, prefix));
				m_current.advance(m_encoder.render(m_current, m_buffer, ':'));
			}
			m_current.advance(m_encoder.write(m_current, m_buffer, m_names[name]));
			m_current.advance(m_encoder.render(m_current, m_buffer, '='));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}

		byte[] array = value.getArray();
		int offset = value.getOffset();
		int current = offset;
		final int length = offset + value.getLength();
		// current marks the start of the unescaped run, and each escaped byte flushes that run
		// first, e.g. a"b writes a, &quot;, b.
		while (offset < length) {
			byte b = array[offset];

			if (b == '&') {
				if (current < offset) m_current.advance(m_encoder.render(m_current, m_buffer, array, current, offset - current));
				m_current.advance(m_encoder.render(m_current, m_buffer, AMP));
				current = offset + 1;
			} else if (b == '<') {
				if (current < offset) m_current.advance(m_encoder.render(m_current, m_buffer, array, current, offset - current));
				m_current.advance(m_encoder.render(m_current, m_buffer, LT));
				current = offset + 1;
			} else if (b == '"') {
				if (current < offset) m_current.advance(m_encoder.render(m_current, m_buffer, array, current, offset - current));
				m_current.advance(m_encoder.render(m_current, m_buffer, QUOTE));
				current = offset + 1;
			}
			
			offset++;				
		}
		
		if (current < offset) m_current.advance(m_encoder.render(m_current, m_buffer, array, current, offset - current));
		if (isComplete)
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));

		m_streaming = !isComplete;
	}
	
	/**
	 * Writes a version 1.0 declaration naming m_encoding when the encoding was set explicitly and
	 * no declaration has been stored, with instance id -1 and no standalone.
	 */
	protected void checkXMLDecl() throws Exception {
		if (m_wasEncodingExplicit && !m_isXMLDeclWritten) {
			if (m_encoding != null) {
		        storeXMLDeclaration(-1, DEFAULT_VERSION, new ByteArraySequence(m_encoding.getBytes("UTF-8")), null , null);
			}
		}
	}

	/**
	 * Picks UTF8Encoder for null or for names it accepts, UTF16Encoder for names it accepts, and
	 * GeneralEncoder otherwise; m_encoding keeps the given name, even null.
	 */
	private final void setEncoding(String encoding, boolean isExplicit) throws UnsupportedEncodingException {
		
		m_encoding = encoding;
		m_wasEncodingExplicit = isExplicit;

		if (encoding == null) {
			m_encoder = new UTF8Encoder("UTF-8");
		} else if (UTF8Encoder.canEncode(encoding)) {
			m_encoder = new UTF8Encoder(encoding);
		} else if (UTF16Encoder.canEncode(encoding)) {
			m_encoder = new UTF16Encoder(); 
		} else {
			m_encoder = new GeneralEncoder(encoding);
		}
	}
	
}
