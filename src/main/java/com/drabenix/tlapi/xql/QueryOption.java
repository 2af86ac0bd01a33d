/*
 * Defines a fixed set of query option constants, each wrapping the option name the server expects.
 * Most names are a namespace URI and a local name joined by a comma, while others such as
 * xmlspace, xquery-flagger and validation-mode are bare names. The private constructor means only
 * these constants exist, so callers compare options by reference, and toString yields the name to
 * send.
 */
package com.drabenix.tlapi.xql;

/////
// QueryOption Class
////
public final class QueryOption
{
	////
	//Character encoding option
	////
	public static final QueryOption CHARACTER_ENCODING =
	    new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
	                    "character-encoding");

	////
	//Binary encoding option
	////
	public static final QueryOption BINARY_ENCODING =
	    new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
	                    "binary-encoding");

	////
	//Validation version option
	////
	public static final QueryOption VALIDATION_VERSION =
	    new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
	                    "validation-version");

	////
	//Error report level option
	////
	public static final QueryOption ERROR_REPORT_LEVEL =
	    new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
	                    "error-reporting-level");

	////
	//No result option
	////
	public static final QueryOption NO_RESULT =
	    new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces,no-result");

	////
	// Xmlspace option
	////
	public static final QueryOption XMLSPACE =
	    new QueryOption("xmlspace");

	////
	// Xquery flagger option
	////
	public static final QueryOption XQUERY_FLAGGER =
	    new QueryOption("xquery-flagger");
	
	////
	// Decimal scale option
	////
	public static final QueryOption DECIMAL_SCALE =
			new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
                            "decimal-digits");

	////
	// InboundTransformation option
	////
	public static final QueryOption INBOUND_TRANSFORMATION =
			new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
                            "inbound-transformation");

	////
	// OutboundTransformation option
	////
	public static final QueryOption OUTBOUND_TRANSFORMATION =
			new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
                            "outbound-transformation");
	////
	// validation-mode option
	////
	public static final QueryOption VALIDATION_MODE =
			new QueryOption("validation-mode");
	
	
	////
	// base-uri option
	////
	public static final QueryOption BASE_URI =
			new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri");
	
	////
	// logging option
	////
	public static final QueryOption LOGGING_LEVEL =
			new QueryOption("http://www.rainingdata.com/TigerLogic/namespaces/tig," +
                            "logging");

	/**
	 * The full option name, either "namespace,local-name" or a bare name.
	 */
	private String m_queryOption;

	////
	// QueryOption Constuctor
	//
	// Used internally to build compile time constants.
	////
	private QueryOption(String queryOption)
	{
		this.m_queryOption = queryOption;
	}

	////
	// toString
	//
	// Returns query option in string format.
	////
	public final String toString()
	{
		// Returns the stored name unchanged; equals is not overridden, so equality is by identity.
		return this.m_queryOption;
	}
}
