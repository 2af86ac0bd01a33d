package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

abstract public class AbstractProxy extends AbstractBusinessObject {

	/**
	 * Id of the business object.
	 * <p>
	 * !!Should never be modified
	 */
	String m_id;

	/** The implementation object behind. */
	AbstractImpl m_impl;

	/** New id if the current object is renamed. */
	String m_newId;
	/** First warning in the chain, null if no any */
	private BusinessObjectWarning m_firstWarning;

	public final void setDataManager(DataManager dataManager) {
		// The loaded implementation is kept on the same data manager as the proxy.
		super.setDataManager(dataManager);
		if (getImpl() != null) {
			getImpl().setDataManager(dataManager);
		}
	}
	
	/**
	 * Constructor
	 * <p>
	 * Just save the id 
	 * 
	 * @param id String
	 */
	AbstractProxy(String id) {
		m_id = id;
	}

	public final String getId() {
		return m_id;
	}

	/** Get the real implementation in BO. */
	final AbstractImpl getImpl() {
		return m_impl;
	}

	void setImpl(AbstractImpl impl) {
		m_impl = impl;
	}

	/**
	 * Abstract method to create the real BO implementation.
	 * <p>
	 * The main purpose is, by first calling this method, 
	 * the subclass would controll the loading of 
	 * business objects (by calling the Data Manager).
	 * For instance, for the main object, and the 'details'
	 * object(which should be loaded depending on various
	 * environment scenario).
	 * 
	 * @exception BusinessObjectException if something unexpected
	 * when loading the details or the class is not initialized.
	 */
	abstract protected void loadImpl() throws BusinessObjectException;

	/**
	 * Force to reset to read the internal data.
	 * <p>
	 * Mostly used by the programmer to refresh the object
	 * with the up-to-date data
	 */
	public void refresh() throws BusinessObjectException {
		AbstractImpl oldImpl = getImpl();
		try{
			// Clearing the implementation makes loadImpl read fresh data. If loading fails, the
			// old implementation is put back so the proxy keeps its previous state.
			setImpl( null);
			loadImpl();
		}
		catch(BusinessObjectException boe){
			setImpl( oldImpl);
			throw boe;
		}
	}

	public String getDescription() throws BusinessObjectException{
		// The implementation is read only after loadImpl has run.
		loadImpl();
		return getImpl().getDescription();
	}

	public void setDescription(String description) throws BusinessObjectException{
		loadImpl();
		getImpl().setDescription( description);
	}

	public final BusinessObjectWarning getFirstWarning() {
		// The proxy's own warning comes first; otherwise the loaded implementation's warning is
		// used, and null is returned when nothing is loaded.
		return m_firstWarning != null ? m_firstWarning : getImpl() == null ? (BusinessObjectWarning) null : getImpl().getFirstWarning(); 
	}

	public final boolean hasWarnings() {
		return (m_firstWarning != null) ? true : getImpl() == null ? false : getImpl().hasWarnings(); 
	}
	public final void setWarning(BusinessObjectWarning warning) {
		// Stored on the proxy as well, so it is still reported if the implementation is later
		// replaced.
		m_firstWarning = warning;
		if ( getImpl() != null) getImpl().setWarning(warning);
	}

	/**
	 * Rename this object to the 'new name' if a new name is specified.
	 */
	final void rename() {
		if ( m_newId != null && m_newId.length() > 0) {
			m_id = m_newId;
		}
		// The new id is copied to the implementation before renaming, so proxy and implementation
		// end up with the same id.
		if ( getImpl() != null) {
			((AbstractImpl)getImpl()).m_newId = m_newId;
			getImpl().rename();
		}
	}

	/**
	 * Returns the id as the string presentation of this object.
	 */
	public final String toString() {
		return getId();
	}
}
