package com.drabenix.tlapi.xql;

/**
 * Represents database meta data.
 * 
 *
 */
public interface DatabaseMetaData 
{
  /**
   * Provides the Vendor name
   * @return the vendor name
   */  
   public String getVendorName();

  /**
   * Provides the Product name
   * @return the product name
   */ 
  public String getProductName();

  /**
   * Provides the Product version
   * @return the product version
   */ 
  public String getProductVersion();
}
