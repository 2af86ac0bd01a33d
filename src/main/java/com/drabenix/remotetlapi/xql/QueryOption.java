package com.drabenix.remotetlapi.xql;

/***
 * Defines statics for Query Options.<BR/>
 * The class contains the following QueryOption(s)<br/>
 * <ul>
 * <li/>CHARACTER_ENCODING<BR/>
 * This option sets the encoding for character streams.
 * <pre>
 * <em>tig namespace</em>,<em>character-encoding</em>
 * </pre>
 * <li/>BINARY_ENCODING<BR/>
 * This option sets the encoding for binary streams.
 * <pre>
 * <em>tig namespace</em>,<em>binary-encoding</em>
 * </pre>
 * <li/>VALIDATION_VERSION<BR/>
 * This option is used for validating the XML against a version of the Document Schema.
 * <pre>
 * <em>tig namespace</em>,<em>validation-version</em>
 * </pre>
 * <li/>ERROR_REPORT_LEVEL<BR/>
 * This option defines the error reporting level using URIQA
 * <pre>
 * <em>tig namespace</em>,<em>error-reporting-level</em>
 * <p>
 * </pre>
 * <li/>NO_RESULT<BR/>
 * This option results in no ResultSet being returned for an execute operation.
 * <pre>
 * <em>namespaces<em>,<em>no-result</em>
 * </pre>
 * <li/>XMLSPACE<BR/>
 * This option refers to <code>xml:space</code> attribute
 * <li/>XQUERY_FLAGGER<BR/>
 * This option enables users to differentiate the query messages
 * <pre>
 * <em>xquery-flagger</em>
 * </pre>
 * <li/>DECIMAL_SCALE<BR/>
 * This option sets the number of decimal digits.
 * <pre>
 * <em>tig namespace</em>,<em>decimal-digits</em>
 * </pre>
 * <li/>INBOUND_TRANSFORMATION<BR/>
 * The statement has a <em>List</em> transformations as a value for key
 * <ul>
 * <li/>The list should point to a registered service
 * <li/>Each name in the list refer to a specific transformation</BR>
 * <li>For each transformation:
 * <li/>Specifies the name
 * <li/>Specifies the service arguments
 * <ul>
 * Possible service arguments
 * <li/>xml-namespace-subject
 * <li/>xml-namespace-predicate
 * <li/>xml-namespace-object-uri
 * <li/>xml-namespace-character-data
 * </ul>
 * </ul>
 * <pre>
 * <em>tig namespace</em>,<em>inbound-transformation</em>
 * </pre>
 * <li/>OUTBOUND_TRANSFORMATION<BR/>
 * The inbound transformation functions very similar to the outbound.
 * <pre>
 * <em>tig namespace</em>,<em>outbound-transformation</em>
 * </pre>
 * <li/>VALIDATION_MODE<BR/>
 * This option sets the validation mode for the session<br/>
 * Valid Options are:
 * <ul>
 * <li/>none
 * <li/>strict
 * <li/>tolerant
 * </ul>
 * <pre>
 * <em>validation-mode</em>
 * </pre>
 * <li/>BASE_URI<BR/>
 * This option explicitly specifies the base URI for a statement/document<br/>
 * BASE_URI if unspecified defaults to the <em>URIQA<em> cassette
 * <pre>
 * <em>tig namespace</em>,<em>base-uri</em>
 * </pre>
 * <li/>LOGGING_LEVEL<BR/>
 * This option enables client applications to set the logging level<br/>
 * <pre>
 * <em>tig namespace</em>,<em>logging</em>
 * </pre>
 * </LI>
 *
 */

public final class QueryOption
{
  /**
   * The text is a namespace and a local name separated by a comma.
   */
  public static final QueryOption CHARACTER_ENCODING = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,character-encoding");
  public static final QueryOption BINARY_ENCODING = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,binary-encoding");
  public static final QueryOption VALIDATION_VERSION = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,validation-version");
  public static final QueryOption ERROR_REPORT_LEVEL = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,error-reporting-level");
  /**
   * This one uses the namespace without the tig segment.
   */
  public static final QueryOption NO_RESULT = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces,no-result");
  /**
   * These options, like VALIDATION_MODE, have only a local name and no namespace part.
   */
  public static final QueryOption XMLSPACE = new QueryOption("xmlspace");
  public static final QueryOption XQUERY_FLAGGER = new QueryOption("xquery-flagger");
  public static final QueryOption DECIMAL_SCALE = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,decimal-digits");
  public static final QueryOption INBOUND_TRANSFORMATION = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,inbound-transformation");
  public static final QueryOption OUTBOUND_TRANSFORMATION = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,outbound-transformation");
  public static final QueryOption VALIDATION_MODE = new QueryOption("validation-mode");
  public static final QueryOption BASE_URI = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri");
  public static final QueryOption LOGGING_LEVEL  = new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,logging");
  
  /**
   * Instances are compared by identity, since equals is not overridden.
   */
  private String m_queryOption;

  /**
   * Private, so the constants above are the only instances.
   */
  private QueryOption(String jdbcQueryOption)
  {
    this.m_queryOption = jdbcQueryOption;
  }

  /**
   * Returns the query option as a String.
   *
   * @return String representation of the query option.
   */
  public final String toString()
  {
    // This text is the key sent with the statement, so changing a constant changes what the server
    // receives.
    return this.m_queryOption;
  }
}
