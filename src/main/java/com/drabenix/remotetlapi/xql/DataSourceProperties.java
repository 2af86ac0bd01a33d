package com.drabenix.remotetlapi.xql;

import java.io.Serializable;
import java.util.Hashtable;

/** 
 * A basic property interface that provides key based access and modification of
 * a DataSource instance.
 *
 */
public class DataSourceProperties extends Hashtable
{
  /**
   * Value for getting/setting the remote host name keyed for Properties.  What you
   * get from this property is always a String.  Value of this setting must
   * be a String.  An instance of a Property referred to by this key must be mutable.
   * Default is localhost.
   */
  public static final String REMOTE_HOST = "remoteHost";

  /**
   * Value for getting/setting the remote port number keyed for Properties.  What you
   * get from this property is always a String.  Value of this setting must
   * be a String.  An instance of a Property referred to by this key must be mutable.
   * Default is 3408.
   */
  public static final String REMOTE_PORT = "remotePort";

  /**
   * The port number that the embedded database will try to listen on keyed for Properties.  What you
   * get from this property is an int.  Value of this setting must
   * be a java.lang.Number or a String that can be converted to an int.  An instance of a 
   * Property referred to by this key must be mutable.  Default is 3409.  Used for a local database setup.
   */
  public static final String LISTEN_PORT = "port";

  /**
   * The user's name used to log on to tigerLogic keyed for Properties.  What you
   * get from this property is always a String.  Value of this setting must
   * be a String.  An instance of a Property referred to by this key must be mutable.
   * Default is null.
   */
  public static final String USER_NAME = "user-name";

  /**
   * The user's password used to log on to tigerLogic keyed for Properties.  What you
   * get from this property is always a String.  Value of this setting must
   * be a String.  An instance of a Property referred to by this key must be mutable.
   * Default is null.
   */
  public static final String USER_PASSWORD = "user-password";

  public static final String LOG_FILE = "log-file";

  private static final Integer LISTEN_PORT_VALUE = new Integer (3409);
  private static final String REMOTE_HOST_VALUE = "localhost";
  private static final Integer REMOTE_PORT_VALUE = new Integer (3408);
  private static final String USER_NAME_VALUE = null;
  private static final String USER_PASSWORD_VALUE = null;

  public static final String EMBEDDED_HOST_VALUE = "*local*";

  /**
   * names and values are parallel: entry i of one pairs with entry i of the other, so both must
   * keep the same length and order.
   */
  private static final String [] names = new String [] {
    LISTEN_PORT,
    REMOTE_HOST,
    REMOTE_PORT,
    USER_NAME,
    USER_PASSWORD,
    LOG_FILE
 };

  private static final Object [] values = new Object [] {
    LISTEN_PORT_VALUE,
    REMOTE_HOST_VALUE,
    REMOTE_PORT_VALUE,
    USER_NAME_VALUE,
    USER_PASSWORD_VALUE,
    "client.log"
  };

  /**
   * Held as passed and returned as is by getPropertyNames; default instances share the static
   * array.
   */
  private final String [] m_names;

  /**
   * Creates a set of default properties.
   */
  public DataSourceProperties ()
  {
    this (DataSourceProperties.names, DataSourceProperties.values);
  }

  protected DataSourceProperties (String [] names, Object [] values) {
    super ();

    m_names = names;
    for (int index = 0; index < names.length; ++index) 
    {
      // Each key maps to a Property wrapper rather than the raw value, which lets null defaults
      // such as the user name be stored, since Hashtable rejects null values.
      put (names [index], this.new Property (names [index], values [index]));
    }
  }

  /**
   * Get the property assiciated with the key key, or null if there isn't one.
   *
   * @param key the key to lookup in the table
   */
  public final Property getProperty (String key) 
  {
    return (Property) get (key);
  }

  /**
   * Set a property for the table associated with key.
   *
   * @param property the property to set. Note that the key is assoicated with the property.
   */
  public final void setProperty (Property property) 
  {
    // Only existing keys may be replaced; a new name is rejected. The mutable flag is not checked
    // here.
    if (!containsKey (property.getName ())) 
    {
      throw new IllegalArgumentException (property.getName () + " not found in properties.");
    }
    put (property.getName (), property);
  }


  /**
   * Returns the names used for the properties.  Useful for doing internationalization.
   *
   * @return the key associated with the property.
   */
  public String [] getPropertyNames () {
    return m_names;
  }

  /**
   * A property holder that associates a value with a name;
   */
  public final class Property implements Serializable {
    private final String m_name;
    private Object m_value;
    private boolean m_mutable;

    /**
     * Creates a property of a particular value.
     *
     * @param name the name of the property. Must be non-null.
     * @param value the value of the property.
     */
    public Property (String name, Object value) {
      m_value = value;
      m_name = name;
      // Every property starts mutable; only package code can change that.
      m_mutable = true;
    }

    /**
     * Returns the name associated with the key.
     */
    public final String getName () {
      return m_name;
    }


    /**
     * Returns true if the property is mutable and can be changed either calling setProperty or setValue.
     * If changes to are allowed, it is up to the implementor to handle these.
     *
     * @return boolean true if we can modify this.
     */
    public final boolean isMutable () {
      return m_mutable;
    }

    /**
     * Sets whether this property is mutable.
     *
     * @param mutable whether we are to be mutable
     */
    final void setMutable (boolean mutable) {
      m_mutable = mutable;
    }


    /**
     * Sets the value associated with this property.
     *
     * @param newValue the new value to change to.
     */
    public final void setValue (Object newValue) {
      m_value = newValue;
    }


    /**
     * Gets the value of the property or null if it is empty.
     *
     * @return the value of this property
     */
    public final Object getValue () {
      return m_value;
    }

    /**
     * Gets the value of this property as an int.  If the value
     * is not an int and cannot naturally be converted to an int,
     * an error is thrown.
     */
    public final int intValue ()
    {
      try
      {
        // An Integer is used directly; any other type is parsed from its trimmed text, so " 3409 "
        // gives 3409 and 3.0 throws NumberFormatException. A null value fails on unboxing and is
        // reported as IllegalArgumentException.
        return ((Integer) m_value).intValue ();
      }
      catch (ClassCastException e)
      {
        String value = m_value.toString ().trim ();
        return Integer.parseInt (value);
      }
      catch (NullPointerException npe)
      {
        throw new IllegalArgumentException ("Unable to convert value to an int.");
      }
    }

    /**
     * The string representation of the value.
     */
    public final String toString ()
    {
      // An empty property yields null, not the string "null".
      return (m_value == null) ? null : m_value.toString ();
    }

    /**
     * Hash the name's value
     */
    public int hashCode () {
      if (m_name == null)
      {
        // With no name, falls back to identity hashing.
        return super.hashCode ();
      }
      else
      {
        return m_name.hashCode ();
      }
    }

    /**
     * Compare equality of names.
     */
    public boolean equals (Object ref)
    {
      try
      {
        // Compares the other object against this name, so two Properties with the same name are
        // equal and a null argument gives false.
        return ref.equals (m_name);
      }
      catch (Exception e)
      {
        return false;
      }
    }
  }


}
