/*
 * Adds to a collection the settings the server keeps natively: a DTD URI, compression on or off,
 * and a sample document read and written as a stream.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.InputStream;

/**
 * A Collection stored natively by the server.
 *
 * @see Collection
 */
public interface NativeCollection extends Collection {
    public void setDtdURI(String dtdURI);
    public boolean isCompressionEnabled() throws BusinessObjectException;
    public void setCompressionEnabled(boolean isEnabled) throws BusinessObjectException;
    public InputStream getSampleDocumentAsStream() throws BusinessObjectException;
    public void setSampleDocument(InputStream sampleDocument) throws BusinessObjectException;
}
