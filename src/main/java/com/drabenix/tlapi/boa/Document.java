/*
 * Declares a stored XML or binary document. Its content can be read as a stream, replaced from
 * one, or pushed to an output sequence or a SAX handler. It also carries lock state, validation
 * settings and whitespace handling.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;

import org.xml.sax.ContentHandler;

/**
 * Document is an XML or binary document of a collection.
 *
 * @see BusinessObject
 */
public interface Document extends BusinessObject {
    public InputStream getInputStream() throws BusinessObjectException;
    public void setDataStream(InputStream stream) throws BusinessObjectException;
    /**
     * isLocked, getLockOwner and getLockTime read the lock state without throwing, while lock and
     * unlock can throw BusinessObjectException.
     */
    public boolean isLocked();
    public String getLockOwner();
    public Calendar getLockTime();
    public void lock() throws BusinessObjectException;
    public void unlock() throws BusinessObjectException;
    public boolean isBinary();
    public void setBinary(boolean isBinary) throws BusinessObjectException;
    public boolean useImplicitValidation();
    public void setImplicitValidation(boolean useImplicitValidation) throws BusinessObjectException;
    public String getValidationVersion() throws BusinessObjectException;
    public void setValidationVersion(String version);
    /**
     * "preserve", "strip" or "unspecified".
     */
    public String getWhitespaceSpec();
    public void setWhitespaceSpec(String whitespaceSpec);
    /**
     * A boolean form beside the three-valued spec above, so it cannot express "unspecified".
     */
    public boolean getWhitespacePreserved();
    public void setWhitespacePreserved(boolean isWhitespacePreserved);
    public void applyOutputSequence(OutputSequence outputSequence) throws BusinessObjectException;
    public void applyContentHandler(ContentHandler handler) throws BusinessObjectException;
    public boolean isEmpty() throws BusinessObjectException;
    public String getURI() throws BusinessObjectException;
}
