/*
 * Holds the data manager that business objects share, and defines FullTextData, a map that stores
 * full-text settings each under its own private key. The constructors, setData and clear each
 * leave an enabled entry in the map, so isEnabled returns a value after any of them.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractBusinessObject {
	DataManager m_dataManager;
	
	final DataManager getDataManager() {
		return m_dataManager;
	}
	
	public void setDataManager(DataManager dataManager) {
		m_dataManager = dataManager;
	}
	
	/**
	 * Full text settings, stored under private identity keys.
	 */
	public static class FullTextData extends HashMap {

		/**
		 * Empty arrays work as keys because arrays use identity equality and hashing, so these
		 * four keys never match each other or any key a caller could build.
		 */
		private static boolean[] FT_LANGUAGE = new boolean[0];
		private static boolean[] FT_STEMMING = new boolean[0];
		private static boolean[] FT_WORDLENGTH = new boolean[0];
		private static boolean[] FT_ENABLED = new boolean[0];

		protected FullTextData() {
			setLanguage("");
			setStemming(Boolean.FALSE);
			setMinWordLength(-1);
			setEnabled(false);
		}
	
		protected FullTextData(String lang, Boolean stemming, int minWordLength) {
			this();
			setLanguage(lang);
			setStemming(stemming);
			setMinWordLength(minWordLength);
			setEnabled(true);
		}
	
		protected void setData(String lang, Boolean stemming, int minWordLength) {
			setLanguage(lang);
			setStemming(stemming);
			setMinWordLength(minWordLength);
			setEnabled(true);
		}
	
		public String getLanguage() {
			return (String) get(FT_LANGUAGE);
		}
		
		private void setLanguage(String lang) {
			put(FT_LANGUAGE, lang);
		}
	
		public Boolean hasStemming() {
			return (Boolean) get(FT_STEMMING);
		}
		
		private void setStemming(Boolean stemming) {
			put(FT_STEMMING, stemming);
		}
	
		public Integer getMinWordLength() {
			return (Integer) get(FT_WORDLENGTH);
		}
		
		private void setMinWordLength(int len) {
			put(FT_WORDLENGTH, new Integer(len));
		}
	
		public Boolean isEnabled() {
			return (Boolean) get(FT_ENABLED);
		}
		
		private void setEnabled(boolean enable) {
			put(FT_ENABLED, enable ? Boolean.TRUE : Boolean.FALSE);
		}
		
		/**
		 * The map is emptied first and the enabled flag is then put back as false, so language,
		 * stemming and word length read as null afterwards.
		 */
		public void clear() {
			super.clear();
			setEnabled(false);
		}
	
		/**
		 * A null collection gives a new empty list rather than null.
		 */
		public List getLanguages(Collection c) {
			if (c != null) {
				return c.getFTLanguages();
			}
			return new ArrayList();
		}	
	}	
}
