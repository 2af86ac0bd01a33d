package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.remoteconnector.jca.cci.ConnectionMetaDataImpl;
import com.drabenix.remotetlapi.xql.DatabaseMetaData;

public final class DataBaseMetaDataImpl implements DatabaseMetaData {
	
	static Class dataBaseMetaDataImplClass;
	/**
	 * Resolved once at class initialization, the same way as in ConnectionImpl; used only as the
	 * prefix in toString().
	 */
	private final static String m_className = (dataBaseMetaDataImplClass == null ? (dataBaseMetaDataImplClass = classForName("com.drabenix.remotetlapi.xql.impl.DataBaseMetaDataImpl")) : dataBaseMetaDataImplClass).getName();

    /* The CCI connection meta data instance which is our
     * underlying information provider.
     */
    private final ConnectionMetaDataImpl m_eisMetaData;
    
	/**
	 * Builds a new instance around the given meta data.
	 * @param m The underlying CCI instance which holds all the information intact.
	 */
    DataBaseMetaDataImpl(ConnectionMetaDataImpl m) {
    	m_eisMetaData = m;
    }

    /**
     * Returns the vendor of the underlying database server.
     *
     * @return Vendor info for this database (the EISVendorName property), or an empty string on
     *         failure.
     */
    public String getVendorName() {

        String ret;

        try {
            // Any exception, checked or unchecked, becomes an empty string, so callers never see a
            // failure from the underlying meta data.
            ret = m_eisMetaData.getEISVendorName();

        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    /**
     * Returns the product name of the underlying database server.
     *
     * @return Product name for this database (the EISProductName property), or an empty string on
     *         failure.
     */
    public String getProductName() {

        String ret;

        try {
            ret = m_eisMetaData.getEISProductName();

        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    /**
     * Returns the product version of the underlying database server.
     *
     * @return Product version number for this database (the EISProductVersion property), or an
     *         empty string on failure.
     */
    public String getProductVersion() {

        String ret;

        try {
            ret = m_eisMetaData.getEISProductVersion();

        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    /**
     * Returns a String representation of this meta data.
     *
     * @return A String representation of this meta data
     */
    public String toString() {

        StringBuffer desc = new StringBuffer();

        // Built from the three getters, each of which returns "" on failure, so toString() does
        // not throw when a meta data lookup fails.
        desc.append((new StringBuffer(m_className)).append("[ Vendor Name: ").append(getVendorName()).toString());
        desc.append((new StringBuffer(" Product Name: ")).append(getProductName()).toString());
        desc.append((new StringBuffer(" Product Ver: ")).append(getProductVersion()).append(" ]").toString());

        return desc.toString();
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            // A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException
            // kept as its cause.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(cnf));
        }
    }

}
