/*
 * Stands in for a stored document and builds or loads the DocumentImpl behind it only when a call
 * needs it. Settings such as the binary flag, implicit validation, validation version, whitespace
 * spec and data stream are kept on the proxy, forwarded to the impl if one exists, and replayed
 * onto a freshly loaded impl by loadImpl. refresh loads from the parent collection through the
 * data manager or, with no parent, runs the id as a query. An output sequence or content handler
 * set beforehand decides which load variant is used. Lock state and the URI are answered from the
 * proxy alone.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.dataobjects.Lock;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xml.sax.ContentHandler;

public final class DocumentProxy extends AbstractProxy implements Document {
    private boolean             m_isBinary;
    /**
     * Defaults to false and is pushed onto each impl that loadImpl loads, so a proxy never given a
     * value turns implicit validation off on the loaded document.
     */
    private boolean             m_useImplicitValidation;
    /**
     * Null means not set: getValidationVersion then asks the loaded impl, and loadImpl leaves the
     * impl's version alone.
     */
    private String              m_validatingVersion;
    private String              m_whiteSpaceSpec;

    private final Collection    m_parent;
    /**
     * Set by package code before the first load; when both this and the content handler are set,
     * refresh uses this one and ignores the handler.
     */
    private OutputSequence      m_outputSequence;
    private ContentHandler      m_contentHandler;
    private String              m_uri;
    /**
     * Null means unlocked; it changes only through setLockObject.
     */
    private Lock                m_lock;
    /**
     * Holds either a stream given through setDataStream, which update hands to the impl, or the
     * impl's own stream cached by getInputStream.
     */
    private InputStream         m_stream;

    public DocumentProxy(String id,  Collection parent, boolean isBinary, String whiteSpaceSpec) {
        super(id);
        m_parent      = parent;
        m_isBinary    = isBinary;
        m_whiteSpaceSpec  = whiteSpaceSpec;
    }

    /**
     * Builds a new, not yet stored document: the impl is attached at once, so loadImpl finds one
     * and does not refresh, and the proxy takes the parent collection's data manager; with a null
     * parent no data manager is set here.
     */
    public static Document createDocument( String id,
                                           Collection parent,
                                           boolean isBinary,
                                           String whiteSpaceSpec )
    {
        DocumentProxy proxy = new DocumentProxy(id, parent, isBinary, whiteSpaceSpec);
        DocumentImpl impl   = new DocumentImpl(id, parent, null, true);
        impl.setWhitespaceSpec(whiteSpaceSpec);
        proxy.setImpl(impl);
        if (parent != null)
            proxy.setDataManager(((AbstractBusinessObject) parent).getDataManager());
        return proxy;
    }

    public static Document createDocument(String id, Collection parent) {
        // Makes a non-binary document whose spec "unspecified" makes getWhitespacePreserved answer
        // false.
        return createDocument(id, parent, false, "unspecified");
    }

    /**
     * Replaces the current impl with a freshly loaded one without replaying the proxy's validation
     * and whitespace settings, which only loadImpl does.
     */
    public final void refresh() throws BusinessObjectException {
        if (m_parent != null) {
            if (m_outputSequence != null) {
                setImpl((DocumentImpl) getDataManager().loadDocument(m_parent, getId(), m_isBinary,
                                                                     m_outputSequence));
            } else if (m_contentHandler != null) {
                setImpl((DocumentImpl) getDataManager().loadDocument(m_parent, getId(), m_isBinary,
                                                                     m_contentHandler));
            } else {
                setImpl((DocumentImpl) getDataManager().loadDocument(m_parent, getId(),
                                                                     m_isBinary));
            }
        } else {
            // This is for the execQuery case
            if (m_outputSequence != null)
                setImpl((DocumentImpl) getDataManager().executeQuery(getId(),
                                                                     m_outputSequence));
            else if (m_contentHandler != null)
                setImpl((DocumentImpl) getDataManager().executeQuery(getId(),
                                                                     m_contentHandler));
            else
                setImpl((DocumentImpl) getDataManager().executeQuery(getId(),
                                                                     (OutputSequence) null));
        }
    }

    /**
     * Loads at most once: while an impl exists, later calls do nothing, so proxy changes made
     * after that reach the impl only through the setters' forwarding.
     */
    protected final void loadImpl() throws BusinessObjectException {
        if (getImpl() == null) {
            refresh();
            Document doc = (Document) getImpl();
            doc.setImplicitValidation(m_useImplicitValidation);
            if (m_validatingVersion != null)
                doc.setValidationVersion(m_validatingVersion);
            // Only a spec that a save sends as the xmlspace option is passed on; listed documents
            // carry "true", which the loaded impl does not take.
            if ("preserve".equalsIgnoreCase(m_whiteSpaceSpec) || "strip".equalsIgnoreCase(m_whiteSpaceSpec))
                doc.setWhitespaceSpec(m_whiteSpaceSpec);
        }
    }

    public final void update() throws BusinessObjectException {
        // Ensures an impl exists, then hands it any stream stored on the proxy so that the saved
        // content comes from that stream.
        loadImpl();
        if (m_stream != null)
            ((Document)getImpl()).setDataStream(m_stream);
        ((Document)getImpl()).update();
    }

    public final void delete() throws BusinessObjectException {
        // Documents without a parent, such as query results, cannot be deleted; checkForParent
        // throws UnsupportedOperationException for them.
        checkForParent();
        getDataManager().deleteDocument(m_parent, this);
    }

    public final InputStream getInputStream() throws BusinessObjectException {
        // The first call loads the impl and caches its stream; later calls, and calls after
        // setDataStream, return the cached stream without touching the impl.
        if (m_stream == null) {
            loadImpl();
            m_stream = ((Document)getImpl()).getInputStream();
        }
        return m_stream;
    }

    public final boolean isLocked() {
        return m_lock != null;
    }

    public final String getLockOwner() {
        // Answers an empty string rather than null when there is no lock.
        return m_lock != null ? m_lock.getUserId() : "";
    }

    public final void unlock() throws BusinessObjectException {
        getDataManager().unlockDocument(this);
    }

    public final Calendar getLockTime() {
        if (m_lock != null) {
            // The calendar is built to the minute, so seconds and milliseconds of the timestamp
            // are dropped; months pass through unchanged because Date and GregorianCalendar both
            // count them from zero.
            Date ts = m_lock.getDocumentUri().getTimeStamp();
            // Date.getYear() counts from 1900, GregorianCalendar expects the full year
            return new GregorianCalendar(ts.getYear() + 1900, ts.getMonth(), ts.getDate(),
                                         ts.getHours(), ts.getMinutes());
        } else
            return null;
    }

    public final void lock() throws BusinessObjectException {
        getDataManager().lockDocument(this);
    }

    public final void setDataStream(InputStream stream) throws BusinessObjectException {
        // Only stored on the proxy; it reaches the impl when update runs, and getInputStream
        // returns it from then on.
        m_stream = stream;
    }

    public final boolean isBinary() {
        return m_isBinary;
    }

    public final void setBinary(boolean isBinary) throws BusinessObjectException {
        // Kept on the proxy so a later refresh loads with this flag; the same store-then-forward
        // pattern holds for the validation and whitespace setters below.
        m_isBinary = isBinary;
        if (getImpl() != null)
            ((Document)getImpl()).setBinary(isBinary);
    }

    public boolean useImplicitValidation() {
        return m_useImplicitValidation;
    }

    public void setImplicitValidation(boolean useImplicitValidation)
        throws BusinessObjectException
    {
        m_useImplicitValidation = useImplicitValidation;
        if (getImpl() != null)
            ((Document)getImpl()).setImplicitValidation(useImplicitValidation);
    }

    public final void setDescription(String newDescription) {
        // Ignored.
    }

    public final String getValidationVersion() throws BusinessObjectException {
        // A version set on the proxy wins without loading anything; otherwise the impl is loaded
        // just to ask it.
        if (m_validatingVersion != null)
            return m_validatingVersion;
        else {
            loadImpl();
            return ((Document)getImpl()).getValidationVersion();
        }
    }

    public final void setValidationVersion(String version) {
        m_validatingVersion = version;
        Document doc = (Document) getImpl();
        if (doc != null) doc.setValidationVersion(version);
    }

    public final String getWhitespaceSpec() {
        return m_whiteSpaceSpec;
    }

    public final void setWhitespaceSpec(String whitespaceSpec) {
        m_whiteSpaceSpec = whitespaceSpec;
        if (getImpl() != null)
            ((Document)getImpl()).setWhitespaceSpec(whitespaceSpec);
    }

    public final boolean getWhitespacePreserved() {
        boolean isPreserved = false;
        // Case-insensitive match on "preserve"; any other spec, including "strip" and
        // "unspecified", gives false. The spec must be non-null here.
        if (m_whiteSpaceSpec.equalsIgnoreCase("preserve")) {
            isPreserved = true;
        }
        return isPreserved;
    }

    public final void setWhitespacePreserved(boolean isWhiteSpacePreserved) {
        // Stores "preserve" or "strip", both of which loadImpl forwards onto an impl loaded later.
        m_whiteSpaceSpec = isWhiteSpacePreserved ? "preserve" : "strip";
        if (getImpl() != null)
            ((Document)getImpl()).setWhitespacePreserved(isWhiteSpacePreserved);
    }

    public final void setSystemGeneratedId (String id) {
        // Sets the inherited m_id and the impl's id; a URI already cached by getURI is not rebuilt
        // with the new id.
        m_id = id;
        if ( getImpl() != null )
            ((DocumentImpl)getImpl()).setSystemGeneratedId(id);
    }

    /**
     * Must be set before the first load to affect it, because loadImpl only refreshes while no
     * impl exists.
     */
    final void setOutputSequence(OutputSequence seq) {
        m_outputSequence = seq;
    }

    final void setContentHandler(ContentHandler handler) {
        m_contentHandler = handler;
    }

    public final void applyOutputSequence(OutputSequence outputSequence)
        throws BusinessObjectException
    {
        loadImpl();
        ((Document)getImpl()).applyOutputSequence(outputSequence);
    }

    public void applyContentHandler(ContentHandler handler) throws BusinessObjectException {
        loadImpl();
        ((Document)getImpl()).applyContentHandler(handler);
    }

    public boolean isEmpty() throws BusinessObjectException {
        loadImpl();
        return ((Document)getImpl()).isEmpty();
    }

    public String getURI() throws BusinessObjectException {
        if (m_uri == null && m_parent == null)
            return null;
        if (m_uri == null)
            m_uri = "tig:///" + m_parent.getParentDatabase().getId() + "/" +
                    m_parent.getId() + "/" + getId();
        return m_uri;
    }

    final void setLockObject(Lock lock) {
        // A null lock makes isLocked false, getLockOwner empty and getLockTime null.
        m_lock = lock;
    }

    private final void checkForParent() {
        if (m_parent == null) {
            throw new UnsupportedOperationException("This document does not have a parent collection.");
        }
    }
}
