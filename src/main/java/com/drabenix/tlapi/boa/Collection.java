/*
 * Declares a collection of documents as a securable business object. It reaches its parent
 * database and data source, fetches documents singly or in batches, and adds, updates or deletes
 * them one at a time or in batches that return a DataReport. It also exposes the node structure, a
 * sample document, schema or DTD, and full-text index settings.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AbstractBusinessObject;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.HashMap;
import java.util.List;

import org.xml.sax.ContentHandler;

/**
 * Collection holds the documents of a database and belongs to one data source.
 *
 * @see BusinessObject
 * @see Securable
 */
public interface Collection extends BusinessObject, Securable {
    /**
     * Keys of the context map passed to addDocuments and getDocuments.
     */
    public final String FIELD_USE_FILENAME = "useFileName";
    /**
     * Like FIELD_USE_FILENAME, these are plain string keys of a raw HashMap, so the compiler does
     * not catch a misspelt key.
     */
    public final String FIELD_PIPE_ONLY = "pipeOnly";
    public final String FIELD_STATEMENT_REF = "statement";

    public Database getParentDatabase() throws BusinessObjectException;
    /**
     * The three getDocument overloads take either no sink, an OutputSequence or a SAX
     * ContentHandler, besides the id and isBinary.
     */
    public Document getDocument(String id, boolean isBinary) throws BusinessObjectException;
    public Document getDocument(String id, OutputSequence output, boolean isBinary) throws BusinessObjectException;
    public Document getDocument(String id, ContentHandler handler, boolean isBinary) throws BusinessObjectException;
    public DataReport getDocuments(String[] ids, HashMap context) throws BusinessObjectException;
    public TypedArrayList getAllDocuments() throws BusinessObjectException;
    public DataSource getDataSource() throws BusinessObjectException;
    public void setDataSource(DataSource dataSource) throws BusinessObjectException;
    public void deleteAllDocuments() throws BusinessObjectException;
    public void addDocument(Document document) throws BusinessObjectException;
    public DataReport addDocuments(Document[] documents, HashMap context) throws BusinessObjectException;
    public DataReport updateDocuments(Document[] documents, HashMap context) throws BusinessObjectException;
    public DataReport deleteDocuments(Document[] documents, HashMap context) throws BusinessObjectException;
    public int getDocumentCount() throws BusinessObjectException;
    public boolean containsDocument(String id) throws BusinessObjectException;
    public TypedArrayList getNodeDataStructure() throws BusinessObjectException;
    public void setNewId(String newId);
    public String getNewId();
    public boolean isNative();
    /**
     * 0: no sample document, 1: an XML document, 2: a schema, 3: a DTD.
     */
    public int getSampleDocumentType() throws BusinessObjectException;
    /**
     * Takes the URI of a schema or a DTD together with root names and namespace URIs; the getters
     * below return a URI, roots and root namespace URIs of the same kinds.
     */
    public void setSchemaURI(String schemaOrDtdUri, String[] roots, String[] namespaceURIs);
    public String getSampleDocumentURI();
    public String[] getSampleDocumentRoots();
    public String[] getSampleDocumentRootNamespaceURIs();
    public boolean isFullTextEnabled();
    public void disableFullTextIndex();
    public AbstractBusinessObject.FullTextData getFullTextInfo();
    /**
     * stemming is a Boolean object rather than a boolean, so it can also be null.
     */
    public AbstractBusinessObject.FullTextData setFullTextInfo(String language, Boolean stemming, int minimumWordLength);
    public AbstractBusinessObject.FullTextData refreshFullTextInfo() throws BusinessObjectException;
    public List getFTLanguages();
}
