package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.InputStream;

/**
 * A schema or DTD that validates the documents of a collection.
 *
 * @see BusinessObject
 */
public interface ValidatingDocument extends BusinessObject {
    public InputStream getValidatingDocumentAsStream() throws BusinessObjectException;
    public String getDocumentURI();
    public int getVersion();
    public String getCreateTime();
}
