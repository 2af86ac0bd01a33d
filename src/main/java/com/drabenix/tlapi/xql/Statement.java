package com.drabenix.tlapi.xql;

import java.io.InputStream;

/**
 * The Statement interface is used to contain a single XML 
 * query and set options associated with the query execution. A 
 * Statement object will parse the query upon 
 * execution. This cost can be amortized through a 
 * PreparedStatement.
 * <BR> The execution of a Statement returns a ResultSet.
 * <BR> The Statement object can be reused for executing multiple 
 * queries. 
 * <P>Note: A Statement object is not closed and automatically 
 * freed by the Garbage Collector. 
 * The programmer must explicitly call the close() method
 * to free resources.
 */
public interface Statement {

    /**
      * Constant defining the type for a <code>xs:int</code> Variable      
      */
    public static final String INT_QUERY_VARIABLE = "xs:int";

    /**
      * Constant defining the type for a <code>xs:FLOAT</code> Variable      
      */
    public static final String FLOAT_QUERY_VARIABLE = "xs:float";

    /**
      * Constant defining the type for a <code>xs:DOUBLE</code> Variable      
      */
    public static final String DOUBLE_QUERY_VARIABLE = "xs:double";

    /**
      * Constant defining the type for a <code>xs:LONG</code> Variable      
      */
    public static final String LONG_QUERY_VARIABLE = "xs:long";

    /**
      * Constant defining the type for a <code>xs:SHORT</code> Variable      
      */
    public static final String SHORT_QUERY_VARIABLE = "xs:short";

    /**
      * Constant defining the type for a <code>xs:BYTE</code> Variable      
      */
    public static final String BYTE_QUERY_VARIABLE = "xs:byte";

    /**
      * Constant defining the type for a <code>xs:BOOLEAN</code> Variable      
      */
    public static final String BOOLEAN_QUERY_VARIABLE = "xs:boolean";

    /**
      * Constant defining the type for a <code>xs:STRING</code> Variable      
      */
    public static final String STRING_QUERY_VARIABLE = "xs:string";
    
    /**
      * Constant defining the type for a <code>xs:int*</code> Variable      
      */
    public static final String INT_QUERY_SEQUENCE_VARIABLE = INT_QUERY_VARIABLE+"*";

    /**
      * Constant defining the type for a <code>xs:FLOAT*</code> Variable      
      */
    public static final String FLOAT_QUERY_SEQUENCE_VARIABLE = FLOAT_QUERY_VARIABLE+"*";


    /**
      * Constant defining the type for a <code>xs:DOUBLE*</code> Variable      
      */
    public static final String DOUBLE_QUERY_SEQUENCE_VARIABLE = DOUBLE_QUERY_VARIABLE+"*";

    /**
      * Constant defining the type for a <code>xs:LONG*</code> Variable      
      */
    public static final String LONG_QUERY_SEQUENCE_VARIABLE =  LONG_QUERY_VARIABLE+"*";

    /**
      * Constant defining the type for a <code>xs:SHORT*</code> Variable      
      */
    public static final String SHORT_QUERY_SEQUENCE_VARIABLE = SHORT_QUERY_VARIABLE+"*";

    /**
      * Constant defining the type for a <code>xs:BYTE*</code> Variable      
      */
    public static final String BYTE_QUERY_SEQUENCE_VARIABLE = BYTE_QUERY_VARIABLE+"*";

    /**
      * Constant defining the type for a <code>xs:STRING*</code> Variable      
      */
    public static final String STRING_QUERY_SEQUENCE_VARIABLE = STRING_QUERY_VARIABLE+"*";

    /**
      * Constant defining the type for a <code>xs:BOOLEAN*</code> Variable      
      */
    public static final String BOOLEAN_QUERY_SEQUENCE_VARIABLE = BOOLEAN_QUERY_VARIABLE+"*";    

    /**
     * Executes a String XML statement and returns the 
     * XQLResultSet. The xqStringQuery defines an XML query to 
     * be sent for processing to the XML driver.
     * @param xqStringQuery String - must not be empty String
     * @throws NullPointerException - if xqStringQuery 
     *  is null.
     * @throws XQLInvalidArgException - if xqStringQuery 
     * is an empty String.
     * @throws XQLConnectionException if there is any
     * communication error with the XML server.
     * @throws XQLExecuteException if a driver or server 
     * error occurs when processing the query.
     * @throws XQLClosedException if this Statement has been 
     * closed.
     * @return ResultSet  Never returns null
     */    
    ResultSet execute(String xqStringQuery) throws XQLException;

    /**
     * Executes a String XML statement, sending data from
     * an InputStream encoded in UTF-8 (as a document string),  
     * and returns the XQLResultSet.
     * Assumes the xqStringQuery has one external variable 
     * defined for data to be sent as the XML document 
     * (document node).
     * @param xqStringQuery String query
     * @param is InputStream
     * @throws NullPointerException - if xqStringQuery is
     * null or is - if is is null
     * @throws XQLInvalidArgException - if xqStringQuery 
     * is an empty String.
     * @throws XQLConnectionException  if there is any
     * communication error with the XML server.
     * @throws XQLExecuteException if a driver or server 
     * error occurs when processing the query.
     * @throws XQLClosedException if this Statement has been 
     * closed.     
     * @return ResultSet  Never returns null
     */
    ResultSet execute(String xqStringQuery, InputStream is) throws XQLException;

    /**
     * Executes a String XML statement, sending data from
     * several InputStream encoded in UTF-8, and returns the 
     * XQLResultSet. It assumes that thisriterator will be providing
     * data for undetermined number of sequence items with atomic types. 
     * The xqStringQuery defines a XML query 
     * to be sent for processing to the XML server.
     *
     * @param xqStringQuery of a query string, which will support a
     *                      one variable with itemtype=xs:itemseq
     * @param isa InputStream[]
     *			  InputStream[] contains InputStreams for those variables
     *			  that correspond to CMP fields which need explicit XMLString support
     *			  Each variable is given its own InputStream in the Array.
     *			  Each InputStream must point to a value inside a document:<itemseq> wrapper.      
     * @throws NullPointerException - if xqStringQuery is
     * null or is - if is is null
     * @throws XQLInvalidArgException - if xqStringQuery 
     * is an empty String.
     * @throws XQLConnectionException  if there is any
     * communication error with the XML server.
     * @throws XQLExecuteException if a driver or server 
     * error occurs when processing the query.
     * @throws XQLClosedException if this Statement has been 
     * closed.     
     * @return ResultSet  Never returns null
     */
    ResultSet execute(String xqStringQuery, InputStream[] isa)  throws XQLException;
        
    /**
     * Executes a String XML statement (for DDL statements).
     * which  the XML driver.
     * @param xqStringStatement String statement
     * @throws NullPointerException - if e xqStringStatement
     *  - is null. 
     * @throws XQLInvalidArgException - if xqStringStatement
     * is an empty String.
     * @throws XQLConnectionException if there is any
     * communication error with the XML server.
     * @throws XQLExecuteException if a driver or server 
     * error occurs when processing the xqStringStatement.
     * @throws XQLClosedException if this Statement has beenk
     * closed.    
     */    
    void executeUpdate(String xqStringStatement) throws XQLException;
    
    /**
     * Executes a String XML query (for DDL statements)
     * sending data from a InputStream encoded in UTF-8.
     * Assumes the xqStringStatement has one external variable 
     * defined for data to be sent as the XML document 
     * (document node).
     *
     * @param xqStringStatement String statement
     * @param is InputStream
     * @throws NullPointerException - if xqStringStatement
     * is null or is - if is is null 
     * @throws XQLInvalidArgException - if xqStringQuery 
     * is an empty String.
     * @throws XQLConnectionException  if there is any
     * communication error with the XML server.
     * @throws XQLExecuteException if a driver or server 
     * error occurs when processing the xqStringStatement.
     * @throws XQLClosedException if thisStatement has been 
     * closed.      
     */
    void executeUpdate(String xqStringStatement, InputStream is)  
            throws XQLException;

    /**
     * Executes a String XML query (for DDL statements)
     * sending data from a InputStream encoded in UTF-8.
     * Assumes the xqStringStatement has many external variable 
     * defined for data to be sent as the XML document 
     * (document node).
     *
     * @param xqStringStatement String statement
     * @param isa InputStream Array
     * @throws NullPointerException - if xqStringStatement
     * is null or isa - if isa is null 
     * @throws XQLInvalidArgException - if xqStringQuery 
     * is an empty String.
     * @throws XQLConnectionException  if there is any
     * communication error with the XML server.
     * @throws XQLExecuteException if a driver or server 
     * error occurs when processing the xqStringStatement.
     * @throws XQLClosedException if thisStatement has been 
     * closed.      
     */
    
    void executeUpdate(String xqStringStatement, InputStream[] isa)  
            throws XQLException; 
    /**
     * Returns the current ResultSet in the Statement object.
     * This method should be called only once per result.
     * @throws XQLClosedException if this Statement has been 
     * closed.
     * @throws XQLConnectionException  if there is any
     * communication error with the XML server 
     * @return ResultSet  interface, or null if no more 
     * ResultSet objects exist.
     */    
    ResultSet getResultSet() throws XQLException;
    
    /**
     * Setts XQL Query options specifics to the associated
     * Connection
     * Note, a call to setQueryOption on the
     * Connection class will set the option for all the 
     * Statement created by a Connection. A setQueryOption 
     * on a Statement class, only apply to said Statement
     * @param option QueryOption of QueryOption constants
     * @param value String Value for this option
     * @throws NullPointerException if value is null
     * @throws XQLClosedException is this Connection has been 
     * closed;
     */       
    void setQueryOption (QueryOption option, String value)
            throws XQLException; 

    /**
     * A way to indicate on a call to execute, executeUpdate that a result 
     * should not be returned. By default, results are returned from a Statement.
     *@throws XQLClosedException is this Connection has been 
     * closed;
     */       
    void setIgnoreResult(boolean ignoreResult) throws XQLException;

    /**
     * Closes the XML Statement and releases Future 
     * streams opened from result Sequences of this 
     * Statement.
     * The XQL Statement.close(), is not required to 
     * be called.  
     * @throws XQLConnectionException  if there is any
     * communication error with the XML server      
     */    
    void close() throws XQLException;
    
    /**
     * Gets the first warning
     * @throws XQLClosedException if this Statement has been
     * closed.        
     * @return warnings  
     */        
    XQLWarning getWarnings() throws XQLException;

    /**
     * Clears all warnings reported for this Statement object.
     * After a call to this method, the method getWarnings  
     * will return null until a new warning is reported for 
     * this Statement object.
     * @throws XQLClosedException if this statement has been
     * closed.        
     */        
    void clearWarnings() throws XQLException;    
    
    /** 
     * Sets the variable value in this Statement object's
     * internal representation, which can contain many
     * variables.
     *         use _. 
     * @param name name of the query variable, exclude the
     * @param type This must be of Statement constants of type "INT_VARIABLE".
     * @param value the value to substitute for the query
     * variable
     * @throws NullPointerException if the name, type or value 
     * is null.
     * @throws XQLClosedException if this statement has been
     * closed. *         
     */        
    void setVariable(String name, String type, Object value) throws XQLException;

    /** 
     * Removes all variables in this Statement object's current set of 
     * XQuery parameters.
     *         Use _. 
     */  
    void clearVariables();
        
    /** 
     * Sets the variable for an Integer type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable, exclude the
     * @param value the value to substitute for the query
     * variablei use _. 
     * @throws XQLClosedException if this statement has been
     * closed.         
     */        
     void setIntVariable (String name, int value) throws XQLException;
        
    /** 
     * Sets the variable for a Float type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */        
     
     void setFloatVariable (String name, float value) throws XQLException;
      
    /** 
     * Sets the variable for a Double type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
    void setDoubleVariable (String name, double value) throws XQLException;        
    
    /** 
     * Sets the variable for a Long type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.     
     */            
     
     void setLongVariable (String name, long value) throws XQLException;        
    
    
    /** 
     * Sets the variable for a Short type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.     
     */            
     
    void setShortVariable (String name, short value) throws XQLException;        
    
    /** 
     * Sets the variable for a Boolean type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.     
     */            
     
    void setBooleanVariable (String name, boolean value) throws XQLException;        
    
    /** 
     * Sets the variable for a Byte type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.     
     */            
     
    void setByteVariable (String name, byte value) throws XQLException;        
    
    /** 
     * Sets the variable for a String type query in this 
     * Statement object's internal representation, which can 
     * contain many variables.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
    void setStringVariable (String name, String value) throws XQLException;        
    
    /** 
     * Sets the variable value in this Statement object's
     * internal representation, which can contain many
     * variables. The semantics of AddType Variables differs from a setType
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * 
     * @param name name of the query variable, exclude the
     * type This must be of Statement constants of type "INT_VARIABLE".
     * @param value the value to substitute for the query
     * variable        
     * @see setVariable
     * @see clearVariables
     * @throws NullPointerException if the name, type or value 
     * is null.
     * @throws XQLClosedException if this statement has been
     * closed. 
     */        
    void addVariable(String name, String type, Object value) throws XQLException;

    /** 
     * Sets the variable value in this Statement object's
     * internal representation, which can contain many
     * variables. The semantics of AddType Variables differs from a setType
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten.
     * @param name name of the query variable, exclude the
     * type This must be of Statement constants of type "INT_VARIABLE".
     * @param value the value to substitute for the query
     * variable        
     */        
     
     void addIntVariable (String name, int value) throws XQLException;
    
    /** 
     * Sets the variable for a Float type query. 
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */        
     
     void addFloatVariable (String name, float value) throws XQLException;
    
    /** 
     * Sets the variable for a Double type query.
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
    void addDoubleVariable (String name, double value) throws XQLException;        
    
    /** 
     * Sets the variable for a Long type query. 
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
     void addLongVariable (String name, long value) throws XQLException;        
    
    
    /** 
     * Sets the variable for a Short type query. 
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
    void addShortVariable (String name, short value) throws XQLException;        
    
    /** 
     * Sets the variable for a Boolean type query. 
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
    void addBooleanVariable (String name, boolean value) throws XQLException;        
    

    /** 
     * Sets the variable for a Byte type query. 
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
    void addByteVariable (String name, byte value) throws XQLException;        
    
    /** 
     * Sets the variable for a String type query.
     * Variable by <I>inserting</I> the value in the internal
     * representation table, if the name was already in use,
     * the Old value will be overwritten, and a warning is set indicating
     * the duplicate.
     * @param name name of the query variable, exclude the
     * variablei use _. 
     * @param value the value to substitute for the query
     * @throws XQLClosedException if this statement has been
     * closed.         
     */            
     
    void addStringVariable (String name, String value) throws XQLException;        
}
