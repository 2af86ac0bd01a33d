/*
 * Wraps the connector's metadata and exposes vendor, product name and product version as the
 * database metadata; each getter turns any exception from the wrapped object into an empty string,
 * and toString joins the three into one line.
 */
package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.ConnectionMetaDataImpl;
import com.drabenix.tlapi.xql.DatabaseMetaData;

public final class DataBaseMetaDataImpl implements DatabaseMetaData
{
		private static final String m_className = DataBaseMetaDataImpl.class.getName();
		private final ConnectionMetaDataImpl m_eisMetaData;
		
		/**
		 * Constructor
		 */ 
		DataBaseMetaDataImpl( ConnectionMetaDataImpl metaData )
		{
				m_eisMetaData = metaData;
		}
		
		public String getVendorName()
		{
			String vendorName;

			try{
				// Any exception, including a NullPointerException when the constructor was given
				// null, yields "" rather than propagating.
				vendorName = m_eisMetaData.getEISVendorName();
			}catch( Exception e ){
				vendorName = "";
			}
			
			return vendorName;
		}
		
		public String getProductName()
		{
			String productName;

			try{
				productName = this.m_eisMetaData.getEISProductName();

			}catch( Exception e ){
				productName = "";
			}
			return productName;
		}
		
		public String getProductVersion()
		{
			String productVersion;

			try{
				productVersion = this.m_eisMetaData.getEISProductVersion();
			}catch( Exception e ){
				productVersion = "";
			}

			return productVersion;
		}
		
		public String toString()
		{
				StringBuffer desc = new StringBuffer();
				
				// Reads through the getters, so a failed lookup shows up as an empty field, for
				// example "[ Vendor Name:  Product Name: " when the vendor name fails.
				desc.append( new StringBuffer().append( this.m_className )
																			 .append( "[ Vendor Name: " )
																			 .append( this.getVendorName() )
																			 .toString() );
				
				desc.append( new StringBuffer().append( " Product Name: " )
																			 .append( this.getProductName() )
																			 .toString() );

				desc.append( new StringBuffer().append( " Product Ver: " )
																			 .append( this.getProductVersion() )
																			 .append( " ]" )
																			 .toString() );
				
				return desc.toString();
		}
}
