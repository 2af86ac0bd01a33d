package com.drabenix.tlapi.boa.impl;

import com.drabenix.connector.jca.QueryOptionConstants;
import com.drabenix.tlapi.xql.QueryOption;

/**
 * 
 * This a factory that should be used/or can be used to get instances of <code>QueryOptionEntry</code>
 *
 */

public class QueryOptionImpl extends AbstractQueryOptionFactory implements QueryOptionConstants 
{
  /**
   * creates a <code>QueryOptionEntry</code> entry.
   * @param xIntID the numeric id of the type of query option entry to create.
   * @param x_ID the string id of the query option entry.
   * @param x_value providing a value represented as a String.
   * @return a <code>QueryOptionEntry</code>, or null for an unknown id
   */
  public static QueryOptionEntry createQueryOptionEntry(int xIntID, String x_ID, String x_value)
  {
    // m_instance is a static field, so it is set during class initialisation before any call to
    // this static method.
    return m_instance.processQueryOptionEntryCreation(xIntID, x_ID, x_value);
  }
  
  // STATIC ***************************************************************
  private final static QueryOptionImpl m_instance = new QueryOptionImpl();
  
  // Private **************************************************************
  /**
   * Does the actual processing of creating the queryoptionentry
   * @param xIntID the numeric id of the query option
   * @param x_ID the string id of the query option
   * @param value the value of the query option
   * @return the created entry, or null for an unknown id
   */
  final QueryOptionEntry processQueryOptionEntryCreation(int xIntID, String x_ID, String value)
  {
    QueryOptionEntry qoe = null;
    // Maps the numeric id to its QueryOption constant. Ids not listed here, such as 1 or 3, return
    // null.
    switch(xIntID)
    {
			case 8:
				qoe = new QueryOptionEntry(xIntID, x_ID, QueryOption.INBOUND_TRANSFORMATION, value);
				break;
			case 9:
				qoe = new QueryOptionEntry(xIntID, x_ID, QueryOption.OUTBOUND_TRANSFORMATION, value);
				break;
			case 0:
				qoe = new QueryOptionEntry(xIntID, x_ID, QueryOption.CHARACTER_ENCODING, value);
				break;
    	case 11:
				qoe = new QueryOptionEntry(xIntID, x_ID, QueryOption.BASE_URI, value);
				break;
		  case 2:
        qoe = new QueryOptionEntry(xIntID, x_ID, QueryOption.VALIDATION_VERSION, value);
        break;
      case 7:
        qoe = new QueryOptionEntry(xIntID, x_ID, QueryOption.DECIMAL_SCALE, value);
    }
    return qoe;
  }
  
  /**
   * Restricts creation of this object to this package
   */
  QueryOptionImpl(){}
}
