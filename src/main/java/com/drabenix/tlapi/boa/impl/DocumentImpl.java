/*
 * Holds one document's content stream and settings: binary, implicit validation and whitespace
 * handling. Saving, deleting and validation-version access require a parent collection and throw
 * UnsupportedOperationException without one. The constructor decides how content is consumed: as a
 * raw stream via getInputStream, or pushed once into an OutputSequence or SAX ContentHandler by
 * the apply methods. The apply methods accept only a DocumentInputStream that has not yet been
 * read, so a document's data can be parsed once only. Locking methods always throw, because
 * locking is left to the proxy.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.StreamUnavailableException;
import com.drabenix.parser.XMLParser;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public final class DocumentImpl extends AbstractImpl implements Document {

	/**
	 * Set only through setDataStream; the apply methods need it to be a DocumentInputStream.
	 */
	private InputStream m_inputStream;
	/**
	 * Null for documents built without a collection. Such documents cannot be saved or deleted,
	 * and getURI returns null for them.
	 */
	private final Collection m_parent;
	private boolean m_isBinary;
	private final OutputSequence m_outputSequence;
	private final ContentHandler m_contentHandler;
	/**
	 * Set by the constructor; when true, isEmpty reports true whatever the stream holds.
	 */
	private final boolean m_isEmpty;
	private String m_uri;
	/**
	 * "unspecified" until set, which getWhitespacePreserved treats as not preserving.
	 */
	private String m_whitespaceSpec = "unspecified";
	private boolean m_useImplicitValidation;

	public DocumentImpl(final String id                       ,
			            final DataManager dmgr                ,
			            final OutputSequence outputSequence   ,
			            final boolean isEmpty ) {

		// Creates a document with no parent collection, so the operations that need a parent will
		// throw.
		this(id,null,dmgr,outputSequence, isEmpty);
	}

	public DocumentImpl(final String id                       ,
			            final DataManager dmgr                ,
			            final ContentHandler contentHandler   ,
			            final boolean isEmpty) {

		this(id,null,dmgr,contentHandler, isEmpty);
	}

	public DocumentImpl(final String id                       ,
            final Collection parent                           ,
            final DataManager dmgr                   ,
            final boolean isEmpty                                 ) {

		// Neither an output sequence nor a content handler is set, so getInputStream will return
		// the raw stream.
		super(id, dmgr);
		m_parent                = parent;
		m_outputSequence        = null;
		m_contentHandler        = null;
		m_isEmpty                           = isEmpty;
	}

	public DocumentImpl( final String id                       ,
			             final Collection parent               ,
			             final DataManager dmgr                ,
			             final OutputSequence outputSequence   ,
			             final boolean isEmpty                  ) {

		super(id, dmgr);
		m_parent                = parent;
		m_outputSequence        = outputSequence;
		m_contentHandler        = null;
		m_isEmpty                           = isEmpty;
	}

	public DocumentImpl(final String id                     ,
			            final Collection parent             ,
			            final DataManager dmgr              ,
			            final ContentHandler contentHandler ,
			            final boolean isEmpty                ) {

		super(id, dmgr);
		m_parent                = parent;
		m_outputSequence        = null;
		m_contentHandler        = contentHandler;
		m_isEmpty                           = isEmpty;
	}

	/**
	 * Documents take no descriptor; their content arrives through setDataStream.
	 */
	public final void setDataObject(final Object data) {
	}

	public final void update() throws BusinessObjectException {
		checkForParent();
		// The binary and implicit-validation flags are read at save time, so they must be set
		// before update.
		getDataManager().saveDocument(m_parent, this, true, isBinary(), useImplicitValidation());
	}

	public final void delete() throws BusinessObjectException {
		checkForParent();
		getDataManager().deleteDocument(m_parent, this);
	}

	public final InputStream getInputStream() throws BusinessObjectException {
		// When the constructor chose an output sequence or content handler, the raw stream is
		// refused, so content can only be consumed that way.
		if ((m_outputSequence != null) || (m_contentHandler != null))
			throw new BusinessObjectException(new StreamUnavailableException());

		return m_inputStream;
	}

	public final boolean isLocked() {
		// This should be handled in the Proxy, but if someone ever "plugs-in" to
		// DocumentImpl instead of a DocumentProxy, they'll get an error.
		throw new UnsupportedOperationException("This operation must be handled by the proxy");
	}

	public final String getLockOwner() {
		// This should be handled in the Proxy, but if someone ever "plugs-in" to
		// DocumentImpl instead of a DocumentProxy, they'll get an error.
		throw new UnsupportedOperationException("This operation must be handled by the proxy");
	}

	public final void unlock() throws BusinessObjectException { 
		// This should be handled in the Proxy, but if someone ever "plugs-in" to
		// DocumentImpl instead of a DocumentProxy, they'll get an error.
		throw new UnsupportedOperationException("This operation must be handled by the proxy");
	}

	public final Calendar getLockTime() {
		// This should be handled in the Proxy, but if someone ever "plugs-in" to
		// DocumentImpl instead of a DocumentProxy, they'll get an error.
		throw new UnsupportedOperationException("This operation must be handled by the proxy");
	}

	public final void lock() throws BusinessObjectException {
		// This should be handled in the Proxy, but if someone ever "plugs-in" to
		// DocumentImpl instead of a DocumentProxy, they'll get an error.
		throw new UnsupportedOperationException("This operation must be handled by the proxy");
	}

	public final void setDataStream(final InputStream stream) throws BusinessObjectException {
		m_inputStream = stream;
	}

	public final boolean isBinary() {
		return m_isBinary;
	}

	public final void setBinary(final boolean isBinary) throws BusinessObjectException {
		m_isBinary = isBinary;
	}

	public boolean useImplicitValidation() {
		return m_useImplicitValidation;
	}

	public void setImplicitValidation(final boolean useImplicitValidation) throws BusinessObjectException {
		m_useImplicitValidation = useImplicitValidation;
	}

	/**
	 * After the parent check the version is always "0".
	 */
	public final String getValidationVersion() throws BusinessObjectException {
		checkForParent();
		return "0";
	}

	public final void setValidationVersion(final String dtdPublicId) {
		checkForParent(); // Cannot allow them to set this without a parent, otherwise they
		// may set it to something beyond what is configured on the server.
		// so.. if the parent is null, they get an exception.
	}

	public final String getWhitespaceSpec() {
		return m_whitespaceSpec;
	}

	public final boolean getWhitespacePreserved() {
		boolean whitespaceKeep = false;
		// The match ignores case, so "PRESERVE" returns true, while "strip", "unspecified" or any
		// other value returns false.
		if ( m_whitespaceSpec.equalsIgnoreCase("preserve") ) {
			whitespaceKeep = true;
		}
		return whitespaceKeep;
	}

	public final void setWhitespacePreserved(final boolean preserve) {
		// Only "preserve" or "strip" are written here; setWhitespaceSpec can store any string.
		m_whitespaceSpec = (preserve ? "preserve" : "strip");
	}

	private final void checkForParent() {
		if (m_parent == null)
			throw new UnsupportedOperationException("This document does not have a parent collection.");
	}

	final void setSystemGeneratedId(final String id) {
		// A URI already cached by getURI keeps the id that was current when it was built.
		m_id = id;
	}

	
	public String getURI() throws BusinessObjectException {
		if (m_uri==null) {
			if (m_parent == null)
				return null;
			else {
				m_uri = new StringBuffer("tig:///")
                .append(m_parent.getParentDatabase().getId())
                .append("/").append(m_parent.getId())
                .append("/").append(getId()).toString();
			}
		}				
		return m_uri;
	}

	public final void setWhitespaceSpec(final String spec) {
		m_whitespaceSpec = spec;
	}

	public final void applyOutputSequence(final OutputSequence outputSequence) throws BusinessObjectException {
		// The stream must be a DocumentInputStream with no read yet; any other stream or a partly
		// read one is rejected.
		if (m_inputStream != null && (m_inputStream instanceof DocumentInputStream)) {
			if (((DocumentInputStream)m_inputStream).isIntact()) {
				// short-circuit for byte array input streams
				if (((DocumentInputStream)m_inputStream).hasByteArrayInputStream()) {
					try {
						// available() is trusted only for byte-array streams, where it gives the
						// exact number of bytes left; an empty one completes the sequence without
						// parsing.
						if (m_inputStream.available()==0) {
							outputSequence.setComplete();
							return;					
						}
					}
					catch (Exception e) {
						throw new BusinessObjectException(e);
					}
				}

				// Parsing reads the stream, so after this call isIntact is false and a second
				// apply call fails.
				XMLParser parser = new XMLParser(outputSequence, m_inputStream);
				try {
					parser.parse();
				} catch (Exception e) {
					throw new BusinessObjectException(e);
				}
			}
			else
				throw new BusinessObjectException("Document data has already been read");
		}
		else
			throw new BusinessObjectException("Document data in not available");
	}

	public void applyContentHandler(final ContentHandler contentHandler) throws BusinessObjectException {
		if (m_inputStream != null && (m_inputStream instanceof DocumentInputStream)) {
			if (((DocumentInputStream) m_inputStream).isIntact()) {
				// short-circuit for byte array input streams
				if (((DocumentInputStream) m_inputStream).hasByteArrayInputStream()) {
					try {
						if (m_inputStream.available()==0) {
							// For empty byte-array data the handler receives only endDocument,
							// with no startDocument before it.
							contentHandler.endDocument();
							return;					
						}
					}
					catch (Exception e) {
						throw new BusinessObjectException(e);
					}
				}
				SAXParser parser = new SAXParser();
				parser.setContentHandler(contentHandler);
				try {
					// These three features stop the parser from loading external entities or an
					// external DTD, so only the document stream itself is read.
					parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					parser.parse(new InputSource(m_inputStream));
				} catch (Exception e) {
					throw new BusinessObjectException(e);
				}
			}
			else
				throw new BusinessObjectException("Document data has already been read");
		}
		else
			throw new BusinessObjectException("Document data in not available");
	}


	public boolean isEmpty() {
		if (m_isEmpty)
			return true;

		// With the flag false, only byte-array streams are checked. Other streams, or a failing
		// available() call, fall through to the flag and report false.
		if ((m_inputStream instanceof DocumentInputStream) && ((DocumentInputStream) m_inputStream).hasByteArrayInputStream()) {
			try {
				return m_inputStream.available()==0;
			} catch (Exception ignore) {
			}
		}
		return m_isEmpty;
	}
}
