package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Properties;

/**
 * Base class of the implementation back end of this API.
 * Should be subclass for each specific business object classes implementation.
 * NOTE : This class or its subclass could never distribute IBusinessObject's methods
 * to other methods, should implement all methods itself or using Helper~ class
 * due to the restriction of class such that it can't inherite AbstractProxy but
 * it cannot directly implement the interface because of some getter variable.
 */

abstract public class AbstractImpl extends AbstractBusinessObject {

	/** Id of the business object. Should never be modified */
	String m_id;
	/** New id if the current object is renamed. */
	String m_newId;
	/** Text description */
	String m_description;

	/** First warning in the chain, null if no any */
	private BusinessObjectWarning m_firstWarning;

	
	AbstractImpl(String id, DataManager dataManager){
		m_id = id;
		m_dataManager = dataManager;
		// Starts with an empty description; subclasses fill it in from their data object.
		m_description = ""; // by default, this is not nil
	}
	
	public final String getId() {
		return m_id;
	}

	public String getDescription() {	//NB Proxy needs to override this!
		return m_description;
	}

	/**
	 * Initializes the attributes of this object from the given data object.
	 * <p>
	 * Should retrieve all the necessary attributes that are used
	 * until an other data object is set.
	 */
	public abstract void setDataObject(Object obj) throws BusinessObjectException;      

	public Object getDataObject() {
		// Subclasses that keep a data object must override this; by default the call always fails.
		throw new java.lang.UnsupportedOperationException("Data object is not available");
	}      

	/*
	 * Helper method to convert a Grant List from a Document to
	 * the values used in the Business Object API
	 */
	final static Properties convertGrantList (GrantList gl) {

		// Each group maps to its permissions joined by spaces, in grant order. Grants (read for
		// A,B) and (write for A) give A="read write" and B="read".
		Properties props = new Properties();

		for ( int i=0; i<gl.getGrantCount();i++){
			Grant grant = gl.getGrant(i);
			String[] groups = grant.getGroup();
			String permission = grant.getPermission();

			for (int j=0;j< groups.length;j++){
				String group = groups[j];

				// A permission given twice to one group appears twice.
				String permissions = props.getProperty(group);

				if (permissions==null){
					permissions = permission;
				} else {
					permissions = permissions+' ' + permission;
				}
				props.setProperty(group,permissions);
			}
		}
		return props;

	}
	/**
	 * Most important, force to reset the internal data cache with the up-to-date data.
	 */
	public void refresh() throws BusinessObjectException {
	}

	public final BusinessObjectWarning getFirstWarning() {
		return m_firstWarning;
	}

	public final boolean hasWarnings() {
		return m_firstWarning != null;
	}
	public final void setWarning(BusinessObjectWarning warning) {
		// Replaces the head of the chain; passing null makes hasWarnings false.
		m_firstWarning = warning;
	}

	/**
	 * Rename this object to the 'new name' if a new name is specified.
	 */
	final void rename() {
		// A null or empty new id leaves the current id unchanged.
		if ( m_newId != null && m_newId.length() > 0) {
			m_id = m_newId;
		}
	}

	/**
	 * Returns the id as the string presentation of this object.
	 */
	public final String toString() {
		return m_id;
	}

	/**
	 * Just for modification in this session that has to be saved later.
	 */
	public void setDescription(String desc) {
		m_description = desc;
	}
}
