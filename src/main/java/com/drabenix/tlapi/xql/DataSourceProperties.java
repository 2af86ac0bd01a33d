/*
 * Holds data source settings as a Hashtable from name to Property holder, preloaded with defaults
 * for ports, host, credentials and log file. Callers change values through the holders or replace
 * a holder with setProperty, which accepts only names already present.
 * DataSourceFactory.getDataSource(DataSourceProperties) turns the non-null values into strings to
 * build a connection.
 */
package com.drabenix.tlapi.xql;

import java.io.Serializable;
import java.util.Hashtable;

public class DataSourceProperties
    extends Hashtable
{

	/**
	 * Names in the order supplied at construction, as returned by getPropertyNames.
	 */
	private final String[] m_names;

    /**
    * Listen port.
    */
    public static final String LISTEN_PORT = "port";
    
    /**
     * Host name that TigerLogic server is running on.
     */
    public static final String REMOTE_HOST = "remoteHost";
	
	/**
     * Listen port that TigerLogic server is listening for requests from client.
     */
    public static final String REMOTE_PORT = "remotePort";
	
    /**
    * Default user name.
    */
    public static final String USER_NAME = "user-name";

    /**
    * Default user password.
    */
    public static final String USER_PASSWORD = "user-password";

    /**
     * Log file.
     */
    public static final String LOG_FILE = "log-file";

	private static final Integer LISTEN_PORT_VALUE = new Integer(3409);
    private static final String REMOTE_HOST_VALUE = "localhost";
    private static final Integer REMOTE_PORT_VALUE = new Integer(3408);
    private static final String USER_NAME_VALUE = null;
    private static final String USER_PASSWORD_VALUE = null;
    public final static String EMBEDDED_HOST_VALUE = "*local*";

    /**
     * Parallel to values: entries at the same index form one default property.
     */
    private static final String[] names =
    {
		LISTEN_PORT,
        REMOTE_HOST,
        REMOTE_PORT,
        USER_NAME, 
        USER_PASSWORD,
        LOG_FILE
    };
    
    private static final Object[] values =
    {
		LISTEN_PORT_VALUE,
        REMOTE_HOST_VALUE,
        REMOTE_PORT_VALUE,
        USER_NAME_VALUE, 
        USER_PASSWORD_VALUE,
        "client.log"
    };
        
    public DataSourceProperties()
    {
		this(names, values);
    }
    
    /**
     * values must be at least as long as names; values may be null because each one is wrapped in
     * a Property, but names may not.
     */
    protected DataSourceProperties(String[] names, Object[] values)
    {
    	m_names = names;
        for (int x = 0; x < names.length; x++)
        {
            this.put(names[x],new Property(names[x], values[x]));       
        }
    }

    public final Property getProperty(String name)
    {
        return (Property)this.get(name);
    }
    
    /**
     * Replaces only an existing name, so the set of names stays fixed after construction.
     */
    public final void setProperty(Property prop)
    {    
        if (containsKey(prop.getName()))
        {
            this.put(prop.getName(), prop);
        }
        else
        {
            throw new IllegalArgumentException(prop.getName() + " not found in properties.");
        }
    }  

    public String[] getPropertyNames()
    {
    	return m_names;	
    }

    /**
     * Holds one named value with a mutable flag that starts true and can be changed only within
     * this package.
     */
    public final class Property
        implements Serializable
    {
        private final String m_name;
        private Object m_value;
        private boolean m_mutable;
        
        public Property(String name, Object value)
        {
            this.m_value = value;
            this.m_name = name;
            this.m_mutable = true;
        }

        public final String getName()
        {                
            return this.m_name;
        }
        
        public final boolean isMutable()
        {
            return this.m_mutable;
        }
    
        final void setMutable(boolean isMutable)
        {
            this.m_mutable = isMutable;
        }
    
        public final void setValue(Object value)
        {
            this.m_value = value;
        }
    
        public final Object getValue()
        {
            return this.m_value;
        }
    
        /**
         * An Integer is returned directly; anything else is parsed from its trimmed text, so "
         * 3408 " gives 3408. A null value gives IllegalArgumentException, and non-numeric text
         * gives NumberFormatException.
         */
        public final int intValue()
        {        
            try
            {
                return ((Integer)m_value).intValue();
            }
            catch (ClassCastException cce)
            {
                String value = m_value.toString().trim();
                return Integer.parseInt(value);
            }
            catch (NullPointerException npe)
            {
                throw new IllegalArgumentException("Unable to convert value to an int.");
            }
        }
    
        /**
         * Returns null rather than "null" when there is no value.
         */
        public final String toString()
        {
            if (m_value == null) return null;
            return m_value.toString();
        }

    	/**
    	 * Hashes by name, which matches equals.
    	 */
    	public int hashCode()
    	{
       		if (m_name == null) return super.hashCode();
        	return m_name.hashCode();
    	}

    	/**
    	 * Delegates to ref.equals(name): a name string equals this Property, and another Property
    	 * with the same name is equal because its equals compares the two names. A null ref is
    	 * caught and gives false.
    	 */
    	public boolean equals(Object ref)
    	{
        	try
        	{
            	return ref.equals(m_name);
        	} catch (Exception e)
        	{
            	return false;
        	}
    	}
    }
}
