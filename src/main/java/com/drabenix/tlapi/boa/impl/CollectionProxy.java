package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.xml.sax.ContentHandler;

public abstract class CollectionProxy extends AbstractProxy implements Collection
{
	/**
	 * Parent database fixed at construction; when it is null, getParentDatabase falls back to
	 * loading the implementation and asking it.
	 */
	private final Database m_database;
	/**
	 * Holds the implementation dropped by setImpl(null); loadImpl only checks whether it is
	 * non-null, then clears it.
	 */
	private Collection m_oldImpl;
	/**
	 * Local copies of the data source and description, used until an implementation exists so
	 * callers still see the last value set.
	 */
	private DataSource m_datasource;
	private String m_description;
	/**
	 * Stays null until setFullTextInfo or refreshFullTextInfo runs; after that the same object is
	 * reused, so earlier references see later changes.
	 */
	private AbstractBusinessObject.FullTextData m_FTInfo;

	CollectionProxy(final String name, final Database parent)
	{
		super(name);
		m_database = parent;
	}

	/**
	 * Builds a proxy and implementation pair of the requested kind, then gives the proxy the
	 * parent's data manager and the data source; no data manager call is made here.
	 */
	static Collection createCollection(final String name, final Database parent, final DataSource datasource, final boolean isNative)
		throws BusinessObjectException
	{
		CollectionProxy newCollection = null;
		if (isNative)
		{
			final NativeCollectionImpl nativeCollectionImpl = new NativeCollectionImpl(name, parent, null);
			newCollection = new NativeCollectionProxy(name, parent, nativeCollectionImpl);
			// The descriptor is attached only after the implementation has been wrapped by its
			// proxy.
			nativeCollectionImpl.setDataObject(DataObjectFactory.createNativeCollectionDescriptor());
		}
		else
		{
			final SQLCollectionImpl sqlCollectionImpl = new SQLCollectionImpl(name, parent, null);
			newCollection = new SQLCollectionProxy(name, parent, sqlCollectionImpl);
			sqlCollectionImpl.setDataObject(DataObjectFactory.createSQLCollectionDescriptor());
		}
		// Assumes the parent is an AbstractBusinessObject; setDataSource runs last so the value is
		// both cached and forwarded to any attached implementation.
		newCollection.setDataManager(((AbstractBusinessObject)parent).getDataManager());
		newCollection.setDataSource(datasource);
		return newCollection;
	}

	public final Database getParentDatabase() throws BusinessObjectException
	{
		if (m_database != null)
		{
			return m_database;
		}
		loadImpl();
		return ((Collection)getImpl()).getParentDatabase();
	}

	public final void delete() throws BusinessObjectException
	{
		getDataManager().deleteCollection(m_database, this);
	}

	/**
	 * Returns an unloaded document proxy and never contacts the data manager; its content is
	 * fetched later.
	 */
	public final Document getDocument(String docName, boolean isBinary)
	{
		DocumentProxy doc = new DocumentProxy(docName, this, isBinary, "unspecified");
		doc.setDataManager(getDataManager());
		return doc;
	}

	/**
	 * Loads the document through the data manager, streaming into output, before wiring the proxy,
	 * so a failed load throws and returns no proxy.
	 */
	public final Document getDocument(String docName, OutputSequence output, boolean isBinary) throws BusinessObjectException
	{
		DocumentProxy doc = new DocumentProxy(docName, this, isBinary, "unspecified");
		final DocumentImpl docImpl = (DocumentImpl)getDataManager().loadDocument(this, docName, isBinary, output);
		doc.setOutputSequence(output);
		doc.setDataManager(getDataManager());
		doc.setImpl(docImpl);
		return doc;
	}

	public final DataReport getDocuments(String[] docNames, final HashMap context) throws BusinessObjectException
	{
		return getDataManager().loadDocuments(this, docNames, context);
	}

	public final Document getDocument(String docName, ContentHandler out, boolean isBinary) throws BusinessObjectException
	{
		DocumentProxy doc = new DocumentProxy(docName, this, isBinary, "unspecified");
		final DocumentImpl docImpl = (DocumentImpl)getDataManager().loadDocument(this, docName, isBinary, out);
		doc.setContentHandler(out);
		doc.setDataManager(getDataManager());
		doc.setImpl(docImpl);
		return doc;
	}

	/**
	 * The warning attached to the loaded list is copied onto this proxy through setWarning.
	 */
	public final TypedArrayList getAllDocuments() throws BusinessObjectException
	{
		TypedArrayList docList = getDataManager().loadList(DataManagerConstants.DOCUMENT_LIST, this);
		setWarning(getDataManager().getListWarning(docList));
		return (TypedArrayList)docList;
	}

	/**
	 * Once an implementation is attached its value wins over the cached one.
	 */
	public final DataSource getDataSource() throws BusinessObjectException
	{
		if (getImpl() != null)
		{
			return ((Collection)getImpl()).getDataSource();
		}
		else
		{
			return m_datasource;
		}
	}

	public final void deleteAllDocuments() throws BusinessObjectException
	{
		loadImpl();
		((Collection)getImpl()).deleteAllDocuments();
	}

	/**
	 * Without an implementation, the document is saved directly with the first flag false and its
	 * own binary and implicit-validation flags.
	 */
	public final void addDocument(Document addedDocument) throws BusinessObjectException
	{
		if (getImpl() != null)
		{
			((Collection)getImpl()).addDocument(addedDocument);
		}
		else
		{
			getDataManager().saveDocument(this, addedDocument, false, addedDocument.isBinary(), addedDocument.useImplicitValidation());
		}
	}

	/**
	 * Synchronized on the proxy so concurrent batch adds do not interleave; the result comes from
	 * whichever path handled the save.
	 */
	public synchronized final DataReport addDocuments(Document[] addedDocument, final HashMap context) throws BusinessObjectException
	{
		DataReport dr = null;
		CollectionImpl collectionImpl = (CollectionImpl)getImpl();
		if (collectionImpl != null)
		{
			dr = collectionImpl.addDocuments(addedDocument, context);
		}
		else
		{
			dr = getDataManager().saveDocuments(this, addedDocument, context);
		}
		return dr;
	}

	/**
	 * The cache is written first so the value survives if the implementation is later dropped and
	 * reloaded.
	 */
	public final void setDataSource(final DataSource ds) throws BusinessObjectException
	{
		m_datasource = ds;
		if (getImpl() != null)
		{
			((Collection)getImpl()).setDataSource(ds);
		}
	}

	public final void setDescription(final String description) throws BusinessObjectException
	{
		m_description = description;
		if (getImpl() != null)
		{
			((Collection)getImpl()).setDescription(description);
		}
	}

	public final String getDescription() throws BusinessObjectException
	{
		if (getImpl() != null)
		{
			return ((Collection)getImpl()).getDescription();
		}
		else
		{
			return m_description;
		}
	}

	/**
	 * Counting and the containment check always go through the data manager, never through the
	 * implementation.
	 */
	public final int getDocumentCount() throws BusinessObjectException
	{
		int count = getDataManager().countDocuments(this);
		return count;
	}

	public final boolean containsDocument(String docName) throws BusinessObjectException
	{
		boolean exists = getDataManager().containsDocument(this, docName);
		return exists;
	}

	public final TypedArrayList getNodeDataStructure() throws BusinessObjectException
	{
		loadImpl();
		return ((Collection)getImpl()).getNodeDataStructure();
	}

	public final void setNewId(String newId)
	{
		m_newId = newId;
		if (getImpl() != null)
		{
			((Collection)getImpl()).setNewId(newId);
		}
	}

	public final String getNewId()
	{
		return m_newId;
	}

	public final Properties getPermissionsByGroup(final String groupName) throws BusinessObjectException
	{
		loadImpl();
		return ((Collection)getImpl()).getPermissionsByGroup(groupName);
	}

	public final void updatePermissionsByGroup(final String groupName, final Properties permissions)
		throws BusinessObjectException
	{
		loadImpl();
		((Collection)getImpl()).updatePermissionsByGroup(groupName, permissions);
	}

	/**
	 * Passing null keeps the current implementation in m_oldImpl, so the next loadImpl requests a
	 * refresh instead of a first load.
	 */
	final void setImpl(final AbstractImpl impl)
	{
		if (impl == null && getImpl() != null)
		{
			m_oldImpl = (CollectionImpl)getImpl();
		}
		m_impl = impl;
	}

	protected final void loadImpl() throws BusinessObjectException
	{
		if (getImpl() == null)
		{
			// For example, after setImpl(null) following a load, this is true and loadCollection
			// is asked to refresh.
			final boolean boolRefreshOldImpl = m_oldImpl != null; // if we already have a previous impl, then we must be doing refresh
			m_oldImpl = null;

			Collection loadedCollection = getDataManager().loadCollection(m_database, getId(), boolRefreshOldImpl);
			try
			{
				this.m_impl = (CollectionImpl)loadedCollection;
			}
			catch (ClassCastException e)
			{
				// loadCollection may hand back a proxy instead of an implementation, in which case
				// that proxy's implementation is adopted.
				this.m_impl = ((CollectionProxy)loadedCollection).getImpl();
			}
		}
	}
	
	public abstract boolean isNative();

	/**
	 * Saves through the data manager even when no implementation is loaded; the cast to
	 * NativeCollection or SQLCollection depends on the subclass matching its isNative answer.
	 */
	public final void update() throws BusinessObjectException
	{
		if (isNative())
		{					
			// update even if impl is null
			getDataManager().saveNativeCollection(getParentDatabase(), (NativeCollection)this, true);			
		}
		else
		{
			getDataManager().saveSQLCollection(getParentDatabase(), (SQLCollection)this, true);
		}
		rename();
	}

	public DataReport updateDocuments(final Document[] docList, final HashMap context) throws BusinessObjectException
	{
		DataReport report = getDataManager().saveDocuments(this, docList, context);
		return report;
	}

	public final DataReport deleteDocuments(Document[] docList, final HashMap context) throws BusinessObjectException
	{
		DataReport report = getDataManager().deleteDocuments(docList, this, context);
		return report;
	}

	/**
	 * These sample-document and schema accessors call getImpl without loadImpl, so an
	 * implementation must already be attached.
	 */
	public final int getSampleDocumentType() throws BusinessObjectException
	{
		return ((Collection)getImpl()).getSampleDocumentType();
	}

	public final void setSchemaURI(final String SchemaOrDTDUri, final String[] sampleDocumentRoots, final String[] namespaceURIs)
	{
		((Collection)getImpl()).setSchemaURI(SchemaOrDTDUri, sampleDocumentRoots, namespaceURIs);
	}

	public final String[] getSampleDocumentRootNamespaceURIs()
	{
		return ((Collection)getImpl()).getSampleDocumentRootNamespaceURIs();
	}

	public final void setDtdURI(final String dtdURI)
	{
		((NativeCollection)getImpl()).setDtdURI(dtdURI);
	}

	public final String[] getSampleDocumentRoots()
	{
		return ((Collection)getImpl()).getSampleDocumentRoots();
	}

	public final String getSampleDocumentURI()
	{
		return ((Collection)getImpl()).getSampleDocumentURI();
	}

	/**
	 * Returns false until full-text info has been set or refreshed.
	 */
	public boolean isFullTextEnabled()
	{
		if (m_FTInfo == null) return false;
		return m_FTInfo.isEnabled();
	}

	public final void disableFullTextIndex()
	{
		if (m_FTInfo != null) m_FTInfo.clear();
	}

	public AbstractBusinessObject.FullTextData getFullTextInfo()
	{
		return m_FTInfo;
	}

	/**
	 * The assert is checked only when assertions are enabled; the existing instance is updated
	 * rather than replaced.
	 */
	public AbstractBusinessObject.FullTextData setFullTextInfo(final String language, final Boolean stemming, final int minimumWordLength)
	{
		assert language != null && stemming != null;
		if (m_FTInfo == null)
		{
			m_FTInfo = new AbstractBusinessObject.FullTextData(language, stemming, minimumWordLength);
		}
		else
		{
			m_FTInfo.setData(language, stemming, minimumWordLength);
		}
		return m_FTInfo;
	}

	/**
	 * Resets the full-text info to a default FullTextData, copying the defaults into the existing
	 * instance if there is one.
	 */
	private AbstractBusinessObject.FullTextData setFullTextInfo()
	{
		if (m_FTInfo == null)
		{
			m_FTInfo = new AbstractBusinessObject.FullTextData();
		}
		else
		{
			m_FTInfo.putAll(new AbstractBusinessObject.FullTextData());
		}
		return m_FTInfo;
	}

	/**
	 * When the data manager reports no full-text info, the local settings are reset to defaults
	 * instead of being left as they were.
	 */
	public AbstractBusinessObject.FullTextData refreshFullTextInfo() throws BusinessObjectException
	{
		AbstractBusinessObject.FullTextData ftInfo;
		AbstractBusinessObject.FullTextData ftData2 = getDataManager().getFTInfo(this);
		boolean hasFTInfo = (ftData2 != null);
		ftInfo = hasFTInfo ? setFullTextInfo(ftData2.getLanguage(), ftData2.hasStemming(), ftData2.getMinWordLength())
			: setFullTextInfo();
		return ftInfo;
	}

	public List getFTLanguages()
	{
		return DataManager.getFTLanguages(getDataManager());
	}
}
