/*
 * Turns a numeric option id plus its textual id and value into a QueryOptionEntry that carries the
 * matching QueryOption constant and the fixed list of values allowed for that option. The static
 * createQueryOptionEntry forwards to the single shared instance m_instance, whose
 * processQueryOptionEntryCreation picks the option by id. The static getters hand out copies of
 * the private value sets, so each entry receives its own array. An unknown id yields null rather
 * than an exception.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.connector.jca.QueryOptionConstants;
import com.drabenix.tlapi.xql.QueryOption;

public class QueryOptionRestricted extends AbstractQueryOptionFactory implements QueryOptionConstants {

	/**
	 * Static factory method
	 * @param xIntID
	 * @param x_ID
	 * @param x_value
	 * @return the new QueryOptionEntry, or null if the id is not supported
	 */
	 static public QueryOptionEntry createQueryOptionEntry(
		int xIntID,
	    String x_ID,
	    String x_value){

    // Delegates to the shared instance; m_instance is assigned when the class loads, so it is
    // non-null by the time this static method can run.
    return	m_instance.processQueryOptionEntryCreation(xIntID,x_ID,x_value);		 
		 
	}


	/**
	 * Constant true; it reads no state.
	 */
	public static final boolean isRestricted(){
		return true;
	}	
	
	
	public static String[]getBinaryEncodings(){
		// Returns a clone, so a caller that edits the array cannot change the shared set that
		// later entries are built from.
		return (String[])BINARY_ENCODINGS_SET.clone();
	}
	
	public static String[]getErrorLevels(){
		return (String[])ERROR_LEVELS_SET.clone();
	}

	public static String[]getNoResultFlags(){
		// NO_RESULTS_SET is the same array object as GENERIC_BOOLEAN_SET and XQUERY_FLAGGER_SET,
		// so cloning here also keeps the other two option sets intact.
		return (String[])NO_RESULTS_SET.clone();
	}

	public static String[]getXMLSpaceFlags(){
		return (String[])XMLSPACE_SET.clone();
	}

	public static String[]getXQueryFlagger(){
		return (String[])XQUERY_FLAGGER_SET.clone();
	}

	public static String[]getValidationModes(){
		return (String[])VALIDATION_MODE_SET.clone();
	}

	public static String[]getLoggingLevels(){
		return (String[])LOGGING_LEVEL_SET.clone();
	}
	
	/**
	 * Factory method that creates QueryOption Entries
	 * @param xIntID
	 * @param x_ID
	 * @param x_value
	 * @return QueryOptionEntry newly loaded QueryOptionEntry, or null if the id is not supported
	 */
		final QueryOptionEntry processQueryOptionEntryCreation(
			int  		xIntID,
			String 	x_ID,
			String 	x_value){
			
			QueryOptionEntry option;
			
			// Only ids 1, 3, 4, 5, 6, 10 and 12 are mapped; for example id 10 gives a
			// VALIDATION_MODE entry allowing skip, strict or lax, while id 2 or 7 falls to default
			// and returns null.
			switch (xIntID) {
				case 1          :  
					option = new QueryOptionEntry(xIntID,x_ID, QueryOption.BINARY_ENCODING, getBinaryEncodings(), x_value);
					break;				
				case 3         		:  
					option = new QueryOptionEntry(xIntID,x_ID, QueryOption.ERROR_REPORT_LEVEL, getErrorLevels(), x_value);
					break;
				case 4         			:  
					option = new QueryOptionEntry(xIntID,x_ID, QueryOption.NO_RESULT, getNoResultFlags(), x_value);
					break;
				case 5         			:  
					option = new QueryOptionEntry(xIntID,x_ID, QueryOption.XMLSPACE, getXMLSpaceFlags(), x_value);
					break;
				case 6         	:  
					option = new QueryOptionEntry(xIntID,x_ID, QueryOption.XQUERY_FLAGGER, getXQueryFlagger(), x_value);
					break;
				case 10   :  
					option = new QueryOptionEntry(xIntID,x_ID, QueryOption.VALIDATION_MODE, getValidationModes(), x_value);
					break;
				case 12  	: 
	 				option = new QueryOptionEntry(xIntID,x_ID, QueryOption.LOGGING_LEVEL, getLoggingLevels(), x_value);
					break;
				default:
					option = null; 
			}
			return option;		
      	}



	/**
	 * guards instantiation.
	 */
	 QueryOptionRestricted(){
	 	super();
	 }
	 
	 /**
	  * Shared true/false pair reused by two of the option sets below.
	  */
	 private static final String[] GENERIC_BOOLEAN_SET		= {"true","false"} ;
	 private static final String[] BINARY_ENCODINGS_SET		= {"base64","hex","none","text"} ;
	 private static final String[] ERROR_LEVELS_SET			= {"errors_only","fatal_only","warnings"} ;
	 private static final String[] NO_RESULTS_SET 			= GENERIC_BOOLEAN_SET ;
	 private static final String[] XMLSPACE_SET 			= {"preserve","strip"} ;
	 private static final String[] XQUERY_FLAGGER_SET 		= GENERIC_BOOLEAN_SET ;
	 private static final String[] VALIDATION_MODE_SET 		= {"skip","strict","lax"} ;
	 private static final String[] LOGGING_LEVEL_SET 		= {"trace","info","warning","error","fatal"} ;

	 /**
	  * Created once when the class loads and used by the static factory for every entry.
	  */
	 private static final QueryOptionRestricted m_instance = new QueryOptionRestricted();
	 
}
