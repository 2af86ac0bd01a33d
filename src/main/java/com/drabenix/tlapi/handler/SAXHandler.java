/*
 * Turns the result-handler callbacks into SAX ContentHandler events and decodes the UTF-8 byte
 * references it gets into Java strings and chars. Element starts are deferred: storeElement only
 * records the pending name, and storeNamespace and storeAttribute add to m_attributes. The next
 * call that carries a level runs closeElements, which sends startElement and then endElement for
 * each open element at or below that level. Open elements and their prefix mappings sit on two
 * stacks, so end events come out in reverse order. startDocument is sent lazily, once, and
 * setComplete closes everything and sends endDocument.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

import org.apache.xml.utils.QName;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

public
class
	SAXHandler
extends
	Object
implements
	ResultHandler
{


	/**
	 *	The table used to map name IDs to QNames.
	 */
	protected NameTable m_nameTable;


	/**
	 * Receives every SAX event; it stays null after the no-argument constructor until
	 * setContentHandler is called.
	 */
	protected ContentHandler m_contentHandler;


	/**
	 * Holds three strings per open element, pushed as qualified name, local name, namespace URI,
	 * so closeElements pops them in reverse for endElement.
	 */
	protected Stack m_elements = new Stack();
	/**
	 * For each element, a null marker pushed by storeElement followed by (prefix, URI) pairs
	 * pushed by storeNamespace; neither pushed string is ever null, so a null marks where one
	 * element's mappings end.
	 */
	protected Stack m_prefixes = new Stack();

	/**
	 * Namespace declarations and attributes gathered for the pending element; they go to
	 * startElement and are cleared right after it.
	 */
	protected AttributesImpl m_attributes = new AttributesImpl();

	/**
	 * Prefix of the pending element, or null when it has none.
	 */
	protected String m_lastPrefix;
	/**
	 * Name ID of the pending element whose startElement has not been sent; -1 means nothing is
	 * pending.
	 */
	protected int m_lastName = -1;

	/**
	 * Depth of the innermost element whose startElement was sent, or -1 when none is open; the
	 * first element started becomes depth 0.
	 */
	protected int m_depth = -1;

	/**
	 * Ensures startDocument is sent only once per document; reset sets it back.
	 */
	protected boolean m_isStarted = false ;
	
	

	/**
	 *	The characters of the character event.
	 */
	protected char[] m_characters = new char[ BUFFER_SIZE ];


	/**
	 *	The QName items for converting name IDs to QNames.
	 */
	protected QName[] m_names;

	/**
	 *	A string builder for accumulating incomplete namespace and attribute values.
	 */
	protected final UnsyncStringBuffer m_stringBuffer;


	/**
	 *	<q>CDATA</q> for the namespace attribute type.
	 */
	protected static final String CDATA = "CDATA";


	/**
	 *	<q>xmlns</q> for the namespace attribute name prefix.
	 */
	protected static final String XMLNS = "xmlns";


	/**
	 *	<q>1024</q> for the buffer used to convert byte arrays to characters.
	 */
	protected static final int BUFFER_SIZE = 1024;


	/**
	 *	<q>32</q> for the initial pool of names.
	 */
	protected static final int NAME_TABLE_SIZE = 32;


	public
	SAXHandler()
	{


		super();

		m_stringBuffer = new UnsyncStringBuffer();

	}


	public
	SAXHandler(

		ContentHandler contentHandler

	)
	{

		this();

		assert( contentHandler != null ) :

			"SAXHandler(): contentHandler is null.";

		m_contentHandler = contentHandler;

	}


	/**
	 * Clears per-document state so another document can be emitted; the QName cache, name table
	 * and content handler are kept.
	 */
	public final
	void
	reset()
	{

		m_attributes.clear();
		m_elements.clear();
		m_prefixes.clear();

		m_lastPrefix = null;
		m_lastName   = -1;
		m_isStarted  = false;
		m_depth      = -1;

	}


	public final
	void
	setNameTable(
		NameTable nameTable
	)
	{

		assert( nameTable != null ) :

			"SAXHandler::setNameTable(): nameTable is null.";

		// Needed before any storeElement or storeAttribute hits an uncached name ID, because
		// lookup reads from it.
		m_nameTable  = nameTable;

	}


	/**
	 * No ContentHandler event matches this; startDocument is sent with the first namespace or
	 * element instead.
	 */
	public final
	void
	storeDocument(
		long instanceId,
		ByteArrayReference uri
	)
	throws
		Exception
	{
	}


	/**
	 * A namespace value may arrive over several calls: each call with complete false appends its
	 * decoded chunk to m_stringBuffer. The complete call joins that text with its own chunk, then
	 * sends startPrefixMapping and adds an xmlns attribute for the pending element.
	 */
	public final
	void
	storeNamespace(
		long                 lInstanceId    ,
		ByteArrayReference   prefix         ,
		ByteArrayReference   namespaceURI   ,
		int                  depth          ,
		AttributeMarkup      attributeMarkup,
		boolean              complete
	)
	throws
		Exception
	{

		assert( namespaceURI != null ) :

			"ContentHandlerOutputSequence::storeNamespace():" +
			" namespaceURI is null.";

		if ( ! complete )
		{

			convert( m_stringBuffer, namespaceURI );

		}

		else
		{

			String name      =  ( prefix == null ) ? "" : convert( prefix );
			// With nothing buffered the chunk is decoded directly; otherwise it is appended and
			// the whole buffer is read out.
			String namespace =  ( m_stringBuffer.length() == 0 ) ?
			                    convert( namespaceURI                           ) :
			                    convert( m_stringBuffer, namespaceURI ).toString();

			// The buffer is cleared here because it is reused below to build the qualified
			// attribute name.
			m_stringBuffer.clear();

			// startDocument comes before the first element's namespace mappings too.
			startDocument();

			m_contentHandler.startPrefixMapping( name, namespace);

			// Pushed above the null marker left by storeElement, so closeElements ends these
			// mappings when that element closes; the URI goes last and so is popped first.
			m_prefixes.push( name      );
			m_prefixes.push( namespace );

			// The qualified name is "xmlns" for a null prefix, otherwise "xmlns:p". With a null
			// prefix, name is "", as SAX names the default namespace.
			m_stringBuffer.append( XMLNS );
			if ( prefix != null )
			{
				m_stringBuffer.append( ':'  );
				m_stringBuffer.append( name );
			}

			// Prefix p with URI u gives local name p, qualified name xmlns:p, value u, an empty
			// namespace URI and type CDATA.
			m_attributes.addAttribute(

				"",
				name,
				m_stringBuffer.toString(),			
				CDATA,
				namespace

			);

			// Clearing here keeps the next incomplete namespace or attribute value from starting
			// with the qualified name.
			m_stringBuffer.clear();

		}

	}


	/**
	 * Buffers incomplete values the same way as storeNamespace; the name ID is resolved to a
	 * QName, whose namespace becomes the attribute URI and whose local part, optionally prefixed,
	 * gives both names.
	 */
	public final
	void
	storeAttribute(
		long               instanceId    ,
		ByteArrayReference prefix        ,
		int                name          ,
		ByteArrayReference value         ,
		int                level         ,
		TypeAnnotation     annotation    ,
		AttributeMarkup    attributeMarkup,
		boolean            complete
	)
	throws
		Exception
	{

		assert( name > 0 ) :

			"ContentHandlerOutputSequence::storeAttribute():" +
			" name is negative.";

		assert( value != null ) :

			"ContentHandlerOutputSequence::storeAttribute():" +
			" value is null.";

		if ( ! complete )
		{

			convert( m_stringBuffer, value);

		}

		else
		{

			// The ID is resolved through the name table only when m_names does not already cache
			// it.
			if (
				( m_names == null                     ) ||
				( name >= m_names.length              ) ||
				( m_names[ name ] == null             )
			)
			{

				lookup( name );

			}

			String shortname;
			String fullname;

			if ( prefix != null )
			{

				shortname  = m_names[ name ].getLocalName();

				// Prefix x and local name id give the qualified name x:id; without a prefix both
				// names are the local name.
				StringBuffer fullnameBuffer = new StringBuffer();

				fullnameBuffer.append( convert( prefix                            ) );
				fullnameBuffer.append( ':'                                          );
				fullnameBuffer.append( shortname                                    );

				fullname   = fullnameBuffer.toString();

			}



			else
			{

				shortname  =
				fullname   = m_names[ name ].getLocalName();

			}

			String converted = ( m_stringBuffer.length() == 0 ) ?
			                   convert( value )                 :
			                   convert( m_stringBuffer, value ).toString();

			m_stringBuffer.clear();

			m_attributes.addAttribute(

				m_names[ name ].getNamespace( ),
				shortname,
				fullname,
				CDATA,
				converted

			);

		}

	}


	/**
	 * Binary content has no SAX form and is refused; the method is not final, so a subclass may
	 * override it.
	 */
	public
	void
	storeBinary(
		long               instanceId  ,
		ByteArrayReference contentType,
		ByteArrayReference data        ,
		int                level       ,
		boolean            complete
	)
	throws
		Exception
	{

		throw
			(

				new UnsupportedOperationException( "binary()" )

			);

	}


	/**
	 * CDATA content is sent as plain characters, so the receiver cannot tell it apart from text.
	 */
	public final
	void
	storeCData(
		long               instanceId,
		ByteArrayReference value     ,
		int                level     ,
		boolean            complete
	)
	throws
		Exception
	{

		assert( value != null ) :

			"SAXHandler::storeCData():" +
			" data is null.";

		// Closing to this level first sends any pending startElement and ends the elements this
		// content is no longer inside.
		closeElements( level );

		byte[] buffer =  value.getArray() ;
		int    offset = value.getOffset() ;
		int    length = value.getLength() ;

		while ( length > 0 )
		{

			// If the byte just after the slice is a UTF-8 continuation byte, the slice shrinks to
			// end before that character's lead byte. Example: a three-byte character at indices
			// 1022 to 1024 of 1500 bytes turns inc 1024 into 1022, so the character goes whole
			// into the next pass.
			int inc = Math.min( length, BUFFER_SIZE );
			while ( inc < length && ( buffer[ offset + inc ] & 0xC0 ) == 0x80 ) inc--;

			// Each byte gives at most one char, so count never exceeds inc and fits in
			// m_characters.
			int count = convert( buffer, offset, inc ) ;

			m_contentHandler.characters( m_characters, 0, count);

			length -= inc;
			offset += inc;

		}

	}


	/**
	 * Comments have no ContentHandler event; only the element closing implied by the level is
	 * done, and the comment text is dropped.
	 */
	public final
	void
	storeComment(
		long               instanceId,
		ByteArrayReference comment   ,
		int                level     ,
		boolean            complete
	)
	throws
		Exception
	{

		closeElements( level );

	}


	/**
	 * Records the element as pending instead of sending it, because its namespaces and attributes
	 * arrive in later calls; the next levelled call sends startElement through closeElements.
	 */
	public final
	void
	storeElement(
		long           instanceId ,
		ByteArrayReference prefix ,
		int            name       ,
		int            depth      ,
		ElementAnnotation annotation,
		boolean        nillable
	)
	throws
		Exception
	{

		// Starts a pending parent and ends earlier siblings at this depth or deeper before this
		// element becomes pending.
		closeElements( depth );

		if
		(
			( m_names == null ) ||
			( name >= m_names.length ) ||
			( m_names[ name] == null )
		)
		{

			lookup( name );

		}

		// A null prefix converts to null, which closeElements treats as an unprefixed name.
		m_lastPrefix = convert( prefix );
		m_lastName = name;

		// Marks the bottom of this element's prefix mappings.
		m_prefixes.push( null );

	}


	public final
	void
	storePI(
		long               instanceId,
		ByteArrayReference target    ,
		ByteArrayReference value     ,
		int                level     ,
		ByteArrayReference whiteSpace,
		boolean            complete
	)
	throws
		Exception
	{


		assert( target != null ) :

			"SAXHandler::storePI():" +
			" target is null.";

		assert( value != null ) :

			"SAXHandler::storePI():" +
			" target is null.";

		// Target and data are sent as strings; the whitespace argument is not passed on.
		closeElements( level );

		m_contentHandler.processingInstruction(convert( target ), convert( value));

	}


	public final
	void
	storeText(
		long               instanceId,
		ByteArrayReference value     ,
		int                level     ,
		boolean            complete
	)
	throws
		Exception
	{

		assert( value != null ) :

			"SAXHandler::storeText():" +
			" data is null.";

		// Chunks the text like storeCData, sending at most BUFFER_SIZE bytes per characters event.
		closeElements( level );

		byte[] buffer =  value.getArray() ;
		int    offset = value.getOffset() ;
		int    length = value.getLength() ;

		while ( length > 0 )
		{

			int inc = Math.min( length, BUFFER_SIZE );
			// The slice ends before a UTF-8 continuation byte, so no character is split.
			while ( inc < length && ( buffer[ offset + inc ] & 0xC0 ) == 0x80 ) inc--;

			int count = convert( buffer, offset, inc ) ;

			m_contentHandler.characters( m_characters, 0, count);

			length -= inc;
			offset += inc;

		}

	}


	public final
	void
	storeWhiteSpace(
		long               instanceId,
		ByteArrayReference value     ,
		int                level     ,
		boolean            complete
	)
	throws
		Exception
	{

		assert( value != null ) :

			"SAXHandler::storeWhiteSpace():" +
			" data is null.";

		// Whitespace goes to ignorableWhitespace in chunks of at most BUFFER_SIZE bytes.
		closeElements( level );

		byte[] buffer =  value.getArray() ;
		int    offset = value.getOffset() ;
		int    length = value.getLength() ;

		while ( length > 0 )
		{

			int inc = Math.min( length, BUFFER_SIZE );

			int count = convert( buffer, offset, inc ) ;

			m_contentHandler.ignorableWhitespace( m_characters, 0, count);

			length -= inc;
			offset += inc;

		}

	}


	/**
	 * XML and doctype declarations have no matching ContentHandler event and are ignored, without
	 * closing any elements.
	 */
	public final
	void
	storeXMLDeclaration(
		long               instanceId,
		ByteArrayReference version   ,
		ByteArrayReference encoding  ,
		ByteArrayReference standalone,
		ByteArrayReference text
	)
	throws
		Exception
	{
	}


	public final
	void
	storeDocTypeDeclaration(
		long               instanceId  ,
		ByteArrayReference name        ,
		ByteArrayReference externalId  ,
		ByteArrayReference declarations,
		DocTypeMarkup      markup      ,
		boolean            complete
	)
	throws
		Exception
	{
	}



	public
	void
	storeTypedValue(
		long               instanceId,
		int                type      ,
		ByteArrayReference value     ,
		boolean            complete
	)
	throws
		Exception
	{

		throw
			(

				new UnsupportedOperationException( "atomic-value" )

			);

	}


	/**
	 * Closing to level 0 starts any pending element and ends every open one, the root at depth 0
	 * included, before endDocument.
	 */
	public final
	void
	setComplete()
	throws
		Exception
	{

		closeElements( 0 );

		m_contentHandler.endDocument();
	}


	public
	void
	setContentHandler(

		ContentHandler contentHandler

	)
	{

		assert( contentHandler != null ) :

			"SAXHandler::setContentHandler():" +
			" contentHandler is null.";

		m_contentHandler = contentHandler;

	}


	/**
	 * Sends startDocument once, before the first namespace mapping or element.
	 */
	private
	void
	startDocument()
	throws
		Exception
	{

		if ( ! m_isStarted )
		{

			m_contentHandler.startDocument();
			m_isStarted = true;

		}

	}


	/**
	 * Each levelled event calls this with its level d. Any pending element is started first and
	 * becomes the innermost depth, then each open element with depth d or more is ended. Example:
	 * with depths 0, 1 and 2 open and d = 1, the elements at 2 and 1 end and m_depth drops to 0,
	 * so content at level d lies inside the element at depth d minus 1.
	 */
	protected
	void
	closeElements(
		int newDepth
	)
	throws
		Exception
	{

		if ( m_lastName >= 0 )
		{

			// Ensures startDocument comes before the first startElement even when no namespace was
			// declared.
			startDocument();

			String user = m_names[m_lastName].getLocalName();
			String full = ( m_lastPrefix != null ) ?
			              ( new StringBuffer( m_lastPrefix).append(':').append( user)).toString():
			              user;

			m_contentHandler.startElement(

				( m_names[ m_lastName ].getNamespace() ),
				user,
				full,
				m_attributes

			);

			// Pushed so that the namespace is on top, matching the pop order below.
			m_elements.push( full);
			m_elements.push( user);
			m_elements.push(m_names[m_lastName].getNamespace());

			++m_depth;

			// Attributes belong only to the element just started, so the list is emptied for the
			// next one.
			m_attributes.clear();

			m_lastName = -1;
			m_lastPrefix = null;

		}


		while ( m_depth >= newDepth )
		{

			--m_depth;

			// Mappings were pushed as (prefix, namespace) pairs above a null marker
			String uri;
			// Pops each pair's URI and then its prefix, ending each mapping, until the element's
			// null marker comes off.
			for ( uri = ( String)m_prefixes.pop(); uri != null; uri =( String)m_prefixes.pop())
			{

				String prefix = ( String ) m_prefixes.pop();
				m_contentHandler.endPrefixMapping( prefix );

			}

			String namespace=( String)m_elements.pop();
			String shortname=( String)m_elements.pop();
			String fullname =( String)m_elements.pop();

			m_contentHandler.endElement(namespace,shortname,fullname);

		}

	}


	/**
	 * Decodes UTF-8 into a new String, or returns null for a null reference. Bytes below 0x80 map
	 * directly; a lead byte with its top three bits set takes two continuation bytes, e.g. E2 82
	 * AC gives U+20AC; any other lead byte takes one, e.g. C3 A9 gives U+00E9.
	 */
	protected
	String
	convert(
		ByteArrayReference value
	)
	{

		if ( value != null )
		{

			byte[] buffer =  value.getArray() ;
			int    offset = value.getOffset() ;
			int    length = value.getLength() ;

			StringBuffer string = new StringBuffer( length);
			int limit = (offset + length);

			for ( int i = offset; i < limit; i++ )
			{

				byte byte1 = buffer[ i ];

				if ( ( byte1 & 0x80 ) == 0 )
				{

					string.append((char)byte1);

				}

				else
				if ( ( byte1 & 0xE0 ) == 0xE0 )
				{

					byte byte2 = buffer[++i];
					byte byte3 = buffer[++i];

					char c = (char)(
						((byte1 & 0x0F) << 12) |
						((byte2 & 0x3F) <<  6) |
						((byte3 & 0x3F) <<  0)
					);

					string.append(c);

				}

				else
				{

					byte byte2 = buffer[++i];

					char c = (char)(
						((byte1 & 0x1F) <<  6) |
						((byte2 & 0x3F) <<  0)
					);

					string.append(c);

				}

			}

			return string.toString();

		}

		return null;

	}


	/**
	 * Same decoding, but appended to the given buffer, which is returned so callers can read it
	 * with toString; null input appends nothing and returns null.
	 */
	protected
	CharArrayReference
	convert(
		UnsyncStringBuffer sb,
		ByteArrayReference value
	)
	{

		if ( value != null )
		{

			byte[] buffer =  value.getArray() ;
			int    offset = value.getOffset() ;
			int    length = value.getLength() ;

			int limit = (offset + length );

			for ( int i = offset; i < limit; i++ )
			{

				byte byte1 = buffer[ i ];

				if ( ( byte1 & 0x80 ) == 0 )
				{

					sb.append((char)byte1);

				}

				else
				if ( ( byte1 & 0xE0 ) == 0xE0 )
				{

					byte byte2 = buffer[++i];
					byte byte3 = buffer[++i];

					char c = (char)(
						((byte1 & 0x0F) << 12) |
						((byte2 & 0x3F) <<  6) |
						((byte3 & 0x3F) <<  0)
					);

					sb.append(c);

				}

				else
				{

					byte byte2 = buffer[++i];

					// The two masks together keep the low five bits of the lead byte, as 0x1F
					// would.
					char c = (char)(
						((byte1 & 0x1C) <<  6) |
						((byte1 & 0x03) <<  6) |
						((byte2 & 0x3F) <<  0)
					);

					sb.append(c);

				}

			}

			return sb;

		}

		return null;

	}


	/**
	 * Decodes length bytes from offset into the shared m_characters array and returns the number
	 * of chars written; the next call overwrites them, so each caller sends them first.
	 */
	protected
	int
	convert(
		byte[] buffer, int offset, int length
	)
	{

		assert( buffer != null ) :

			"SAXHandler::convert():" +
			" array is null.";

		assert( ( offset >= 0 ) && ( ( offset + length ) <= buffer.length ) ) :

			"SAXHandler::convert():" +
			" offset and length inconsistent.";

		assert( length <= BUFFER_SIZE) :

			"SAXHandler::convert():" +
			" too many bytes to process.";

		// q counts output chars and i input bytes; multi-byte sequences move i past their
		// continuation bytes, so q falls behind i.
		int q = 0;
		for ( int i = 0; i < length; i++ )
		{

			byte byte1 = buffer[i+offset];

			if ( ( byte1 & 0x80 ) == 0 )
			{

				m_characters[q] = (char)byte1;

			}

			else
			if ( ( byte1 & 0xE0 ) == 0xE0 )
			{

				byte byte2 = buffer[offset + ++i];
				byte byte3 = buffer[offset + ++i];

				m_characters[q] = (char)(
					((byte1 & 0x0F) << 12) |
					((byte2 & 0x3F) <<  6) |
					((byte3 & 0x3F) <<  0)
				);

			}

			else
			{

				byte byte2 = buffer[offset + ++i];

				m_characters[q] = (char)(
					((byte1 & 0x1C) <<  6) |
					((byte1 & 0x03) <<  6) |
					((byte2 & 0x3F) <<  0)
				);

			}

			q++;

		}

		return q;

	}


	/**
	 * Fills the cache slot for a name ID, growing the array as needed. First use allocates max(32,
	 * name + 1) slots, so ID 5 gives 32 and ID 50 gives 51; later growth takes max(old length +
	 * 32, name + 1), so 32 slots and ID 40 give 64.
	 */
	protected
	void
	lookup(
		int name
	)
	{

		assert( m_nameTable != null ) :

			"OutputSequenceHandler::lookup():" +
			" m_nameTable is null.";

		assert( name >= 0 ) :

			"OutputSequenceHandler::lookup():" +
			" name is negative.";

		if ( m_names == null )
		{

			m_names = new QName[ Math.max( NAME_TABLE_SIZE, name + 1 ) ];

		}

		else
		if ( name >= m_names.length )
		{

			QName[] names = m_names;

			m_names = new QName[ Math.max( names.length + NAME_TABLE_SIZE, name + 1 ) ];

			System.arraycopy( names, 0, m_names, 0, names.length);

		}

		// A null namespace URI from the table becomes the empty string, the SAX form for no
		// namespace.
		m_names[ name ] = new QName(

			( m_nameTable.getNamespaceURI( name ) == null ) ? "" :
			convert( m_nameTable.getNamespaceURI( name ) ),
			convert( m_nameTable.getLocalName(    name ) )

		);

	}


	

}
