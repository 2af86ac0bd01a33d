package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.StorageData;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.InputStream;

/**
 * Implements all methods of {@link NativeCollection}  interface.
 */
public final class NativeCollectionImpl extends CollectionImpl implements NativeCollection {

	/**
	 * Constructs a new NativeCollectionImpl object.
	 * @param collectionId The id of this collection.
	 * @param parentDatabase The Database that is the parent of this collection.
	 * @param dataManager The DataManager used by this collection.
	 */
	public NativeCollectionImpl(String collectionId, Database parentDatabase, DataManager dataManager) {
		super(collectionId, parentDatabase, dataManager);
	}

	/**
	 * {@inheritDoc}
	 * Always a native collection
	 */
	public final boolean isNative() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 * The proxy saves the collection through the DataManager.
	 */
	public final void update() throws BusinessObjectException {
	}

	/**
	 * {@inheritDoc}
	 * A null data object gives the default native collection descriptor. Compression is on when
	 * the descriptor's storage data gives a compression above 0.
	 */
	public final void setDataObject(Object dataObject) throws BusinessObjectException {
		if (dataObject == null) {
			dataObject = DataObjectFactory.createNativeCollectionDescriptor();
		}
		super.setDataObject(dataObject);
		final StorageData storage = ((CollectionDescriptor) dataObject).getStorageData();
		m_compression = storage != null && storage.getCompression() > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isCompressionEnabled() {
		return m_compression;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setCompressionEnabled(boolean isEnabled) {
		m_compression = isEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public final InputStream getSampleDocumentAsStream() {
		return m_sampleDocument;
	}

	/**
	 * {@inheritDoc}
	 * Type 1 marks a collection defined by a sample XML document; a null stream resets the type to 0.
	 */
	public final void setSampleDocument(InputStream sampleDocument) {
		m_sampleDocument = sampleDocument;
		m_validationType = (sampleDocument == null) ? 0 : 1;
	}

	// member variables
	private boolean m_compression;
	private InputStream m_sampleDocument;
}
