package com.drabenix.tlapi.boa.impl;

import com.drabenix.connector.jca.QueryOptionConstants;
import com.drabenix.tlapi.xql.QueryOption;

/**
 * The abstract query option factory is a base class that handles the creation of
 * the appropriate query option entry.
 *  
 * @see QueryOptionImpl
 * @see QueryOptionRestricted 
 */
public abstract class AbstractQueryOptionFactory implements QueryOptionConstants {

	public final static int ID_BINARY_ENCODING		= 1;
	public final static int ID_CHARACTER_ENCODING	= 0;
	public final static int ID_ERROR_REPORT_LEVEL	= 3;
	public final static int ID_NO_RESULT			= 4;
	public final static int ID_XMLSPACE				= 5;
	public final static int ID_INBOUND_TRANSFORMATION = 8;
	public final static int ID_OUTBOUND_TRANSFORMATION = 9;
	public final static int ID_VALIDATION_MODE		= 10;
	public final static int ID_VALIDATION_VERSION 	= 2;
	public final static int ID_XQUERY_FLAGGER		= 6;
	public final static int ID_DECIMAL_SCALE		= 7;
	
	public final static int ID_BASE_URI				= 11;
	public final static int ID_LOGGING_LEVEL		= 12;
	
	/**
	 * One shared instance of each factory serves every createQueryOptionEntry call.
	 */
	private final static QueryOptionRestricted QO_RESTRICTED 	=  new QueryOptionRestricted();
	private final static QueryOptionImpl 	   QO_IMPL 			=  new QueryOptionImpl();

	public static QueryOptionEntry createQueryOptionEntry(int xIntID, String x_ID, String x_value){
		
		QueryOptionEntry qOptionEntry;
		// Free-value options go to QO_IMPL and fixed-value options go to QO_RESTRICTED. Any other
		// id gives null.
		switch(xIntID){
			case ID_CHARACTER_ENCODING :
			case ID_VALIDATION_VERSION :
			case ID_INBOUND_TRANSFORMATION :
			case ID_OUTBOUND_TRANSFORMATION :
			case ID_DECIMAL_SCALE :
			case ID_BASE_URI :
				qOptionEntry = QO_IMPL.processQueryOptionEntryCreation(xIntID,x_ID,x_value);
				break; 
			case ID_BINARY_ENCODING :
			case ID_ERROR_REPORT_LEVEL :
			case ID_XMLSPACE :
			case ID_NO_RESULT :
			case ID_VALIDATION_MODE :
			case ID_LOGGING_LEVEL :
			case ID_XQUERY_FLAGGER:
				qOptionEntry = QO_RESTRICTED.processQueryOptionEntryCreation(xIntID,x_ID,x_value);
				// The flag is set only after the entry is built, so while it is being built any
				// value is stored as the selection.
				qOptionEntry.isRestricted = true;
				break;
			default :
				qOptionEntry = null;
		}  
		return qOptionEntry;
	}
	abstract QueryOptionEntry processQueryOptionEntryCreation(int xIntID, String x_ID, String x_value);
	/**
	 * Static and always false; it does not reflect the isRestricted flag of any entry.
	 */
	public static boolean isRestricted(){
		return false;
	}

	AbstractQueryOptionFactory() {
	}
	
	/**
	 * Entry of the query option stored inside the properties
	 */
	public static class QueryOptionEntry  implements Cloneable{
		/** The query option */
		private final QueryOption m_option;
		/** Unique id of this option */
		private final String m_queryOptionID;
		/** Possible values of this option. */
		private final String[] m_queryOptionValues;
		/** Index of this option */
		private final int m_index; 
		/**
		 * Current selection of the value of the option;
		 */
		private String m_selection;
		/**
		 * Option has a restricted set of possible value ?
		 */
		private boolean isRestricted;
		/**
		 * Option is active or not
		 */
		private boolean m_isActive;
		
		
		/**
		 * Constructor for an option with a set of possible values
		 */
		QueryOptionEntry(int x_index, String x_id, QueryOption x_option, String[] x_values, String x_value){
			// Any initial value is kept as the selection, since the entry is not yet restricted
			// here.
			m_queryOptionID = x_id; m_option = x_option; m_queryOptionValues = x_values;
			setSelection(x_value);
			m_index = x_index;
		}
		QueryOptionEntry(int x_index, String x_id, QueryOption x_option, String x_value){
			// No list of possible values, so setSelection(int) never changes this entry.
			m_queryOptionID = x_id; m_option = x_option; m_queryOptionValues = new String[0]; 
			m_selection = x_value;
			m_index = x_index;
		}
		public String[] getRestrictedValues(){ return m_queryOptionValues; }
		/**
		 * Return the current selected value of the query option
		 */
		public String getSelection(){
			return m_selection;
		}
		public void setSelection(int x_selection){
			// With zero or one possible values, the selection is left unchanged. An index outside
			// the array throws ArrayIndexOutOfBoundsException.
			if(m_queryOptionValues.length > 1)
				m_selection = m_queryOptionValues[x_selection];
		}

		/**
		 * Is query option activated or not ?
		 */
		public boolean isActive(){
			return m_isActive;
		}
		public void setActive(boolean x_activate){
			m_isActive = x_activate;
		}
		public QueryOption getQueryOption(){ return this.m_option; };		
		public int getIndex() {return m_index;}
		public boolean equals(Object obj){ 
			return ( obj != null) && obj instanceof QueryOptionEntry && java.util.Objects.equals(this.m_option, ((QueryOptionEntry) obj).m_option) ;
		} 
		public int hashCode(){
			return this.m_option.hashCode() * this.m_queryOptionID.hashCode();
		}
		public String toString(){
			return m_queryOptionID;
		}			
		/**
		 * Shallow copy: the clone shares the option and the values array.
		 */
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		public void setSelection(String x_selection) {
			assert x_selection != null;
			// An unrestricted entry takes any value. A restricted one changes only when the value
			// matches a listed value, and then the listed string is stored.
			if(! isRestricted) m_selection = x_selection;
			for(int i = 0; i < m_queryOptionValues.length; i++)
				if(x_selection.equals(m_queryOptionValues[i]))			
					{ this.setSelection(i); break;}
		}
		public boolean isRestricted(){
			return this.isRestricted;
		}
	}

}
