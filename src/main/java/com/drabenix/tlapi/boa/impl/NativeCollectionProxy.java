package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.InputStream;

/**
 * BusinessObject that represents a native collection. This class implements the NativeCollection interface.
 */
public final class NativeCollectionProxy extends CollectionProxy implements NativeCollection {

	/**
	 * Creates a new native Collection with the specified id, database and data source.
	 * @param collectionId The id of the new Collection.
	 * @param parentDatabase The Database in which the new Collection is to be created.
	 * @param parentDataSource The DataSource of the new Collection.
	 * @throws BusinessObjectException Thrown if the BusinessObject cannot be created for some reason.
	 */
	public static NativeCollection createNativeCollection(String collectionId, Database parentDatabase, DataSource parentDataSource) throws BusinessObjectException {
		return (NativeCollectionProxy)CollectionProxy.createCollection(collectionId, parentDatabase, parentDataSource, true);
	}

	/**
	 * Constructs a new NativeCollectionProxy.
	 * @param collectionId The id of this NativeCollection
	 * @param parentDatabase The database in which this NativeCollectionProxy is contained.
	 * @param impl The implementation of this NativeCollection, or null to load it when needed.
	 */
	public NativeCollectionProxy(String collectionId, Database parentDatabase, AbstractImpl impl) {
		super(collectionId, parentDatabase);
		setImpl(impl);
	}

	/**
	 * {@inheritDoc}
	 * Always true for native collections.
	 */
	public final boolean isNative() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isCompressionEnabled() throws BusinessObjectException {
		loadImpl();
		return ((NativeCollectionImpl)getImpl()).isCompressionEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setCompressionEnabled(boolean isEnabled) throws BusinessObjectException {
		loadImpl();
		((NativeCollectionImpl)getImpl()).setCompressionEnabled(isEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public final InputStream getSampleDocumentAsStream() throws BusinessObjectException {
		loadImpl();
		return ((NativeCollectionImpl)getImpl()).getSampleDocumentAsStream();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setSampleDocument(InputStream sampleDocument) throws BusinessObjectException {
		loadImpl();
		((NativeCollectionImpl)getImpl()).setSampleDocument(sampleDocument);
	}
}
