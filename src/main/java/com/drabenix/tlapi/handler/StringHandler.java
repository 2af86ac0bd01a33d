/*
 * Builds a String from the result-handler callbacks by forwarding each one to a
 * SerializationHandler made on first use, then reading the serialized bytes back. Every callback
 * calls ensureSerializer first, so no separate setup call is needed. getString decodes the bytes
 * as UTF-8, matching the implicit encoding set when the serializer is made, and caches the text
 * until reset. setEncoding only changes the encoding name that storeXMLDeclaration passes on.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public
class
	StringHandler
implements
	ResultHandler
{


	/**
	 * Passed to each SerializationHandler this class creates.
	 */
	protected
	final
	Unmarshaller
		m_unmarshaller;


	/**
	 * Created lazily by ensureSerializer and kept across reset.
	 */
	protected
	SerializationHandler
		m_serializationHandler;


	/**
	 * Text cached by getString; null after construction or reset.
	 */
	protected
	String
		m_result;


	/**
	 * UTF-8 bytes of the name given to setEncoding; when set, it replaces the encoding of every
	 * XML declaration passed through.
	 */
	protected
	ByteArrayReference
		m_encoding;


	public
	StringHandler(
		Unmarshaller unmarshaller
	)
	{

		super();

		assert( unmarshaller != null ) :

			"StringHandler():" +
			" unmarshaller is null.";

		m_unmarshaller = unmarshaller;

		m_serializationHandler = null;
		m_result = null;

	}


	/**
	 * Drops the cached string and resets any existing serializer for reuse; the encoding override
	 * stays.
	 */
	public
	final
	void
	reset()
	{

		m_result = null;

		if ( m_serializationHandler != null)
		{

			m_serializationHandler.reset();

		}

	}


	public
	final
	void
	setNameTable(
		NameTable nameTable
	)
	{

		assert( nameTable != null ) :

			"StringHandler::setNameTable():" +
			" nameTable is null.";

		ensureSerializer();
		m_serializationHandler.setNameTable( nameTable );

	}


	public
	final
	void
	storeDocument(
		long instanceId,
		ByteArrayReference uri
	)
	throws
		Exception
	{

		ensureSerializer();

		m_serializationHandler.storeDocument( instanceId, uri );

	}


	public
	final
	void
	storeNamespace(
		long               instanceId    ,
		ByteArrayReference prefix        ,
		ByteArrayReference namespace     ,
		int                level         ,
		AttributeMarkup    attributeMarkup,
		boolean            complete
	)
	throws
		Exception
	{

		ensureSerializer();

		m_serializationHandler.storeNamespace( instanceId, prefix, namespace, level, attributeMarkup, complete );

	}


	public
	final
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

		ensureSerializer();

		m_serializationHandler.storeAttribute( instanceId, prefix, name, value, level, annotation, attributeMarkup, complete );

	}


	public
	final
	void
	storeBinary(
		long               instanceId ,
		ByteArrayReference contentType,
		ByteArrayReference data       ,
		int                level      ,
		boolean            complete
	)
	throws
		Exception
	{

		ensureSerializer();

		m_serializationHandler.storeBinary( instanceId, contentType, data, level, complete );

	}


	public
	final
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

		ensureSerializer();

		m_serializationHandler.storeCData( instanceId, value, level, complete );

	}


	public
	final
	void
	storeComment(
		long               instanceId,
		ByteArrayReference value     ,
		int                level     ,
		boolean            complete
	)
	throws
		Exception
	{

		ensureSerializer();

		m_serializationHandler.storeComment( instanceId, value, level, complete );

	}


	public
	final
	void
	storeElement(
		long              instanceId ,
		ByteArrayReference prefix    ,
		int               name       ,
		int               level      ,
		ElementAnnotation annotation ,
		boolean           nillable
	)
	throws
		Exception
	{

		ensureSerializer();

		m_serializationHandler.storeElement( instanceId, prefix, name, level, annotation, nillable );

	}


	public
	final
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

		ensureSerializer();

		m_serializationHandler.storePI( instanceId, target, value, level, whiteSpace, complete );

	}


	public
	final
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

		ensureSerializer();

		m_serializationHandler.storeText( instanceId, value, level, complete );

	}


	public
	final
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

		ensureSerializer();

		m_serializationHandler.storeWhiteSpace( instanceId, value, level, complete );

	}


	public
	final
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

		ensureSerializer();

		// An encoding set through setEncoding wins over the declaration's own encoding.
		m_serializationHandler.storeXMLDeclaration( instanceId, version, ( m_encoding != null ) ? m_encoding : encoding, standalone, text );

	}


	public
	final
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

		ensureSerializer();

		m_serializationHandler.storeDocTypeDeclaration( instanceId, name, externalId, declarations, markup, complete );

	}


	public
	final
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

		ensureSerializer();

		m_serializationHandler.storeTypedValue( instanceId, type, value, complete );

	}


	public
	final
	void
	setComplete()
	throws
		Exception
	{

		ensureSerializer();

		m_serializationHandler.setComplete();

	}


	/**
	 * Reads the serializer until read returns a negative value and decodes the bytes; later calls
	 * return the cached string until reset, so events after the first call do not change the
	 * result.
	 */
	public
	final
	String
	getString()
	{

		ensureSerializer();

		if ( m_result == null )
		{

			assert( m_serializationHandler != null ) :

				"StringHandler::getString():" +
				" no result.";

			StringWriter stringWriter = new StringWriter();

			try
			{

				int ch1;
				while( ( ch1 = m_serializationHandler.read() ) >= 0 )
				{

					if ( ( ch1 & 0x80 ) == 0 )
					{

						stringWriter.write( ch1 );

					}

					else
					if ((ch1 & 0xF8) == 0xF0)
					{

						// Four-byte sequences are checked before three-byte ones because a lead
						// byte such as F0 also has its top three bits set; F0 9F 98 80 gives code
						// point 0x1F600, written as a surrogate pair by Character.toChars.
						int ch2 = m_serializationHandler.read();
						int ch3 = m_serializationHandler.read();
						int ch4 = m_serializationHandler.read();

						stringWriter.write(Character.toChars(((ch1 & 0x0007) << 18) |
						                                     ((ch2 & 0x003F) << 12) |
						                                     ((ch3 & 0x003F) <<  6) |
						                                     ((ch4 & 0x003F) <<  0)));

					}

					else
					if ((ch1 & 0xE0) == 0xE0)
					{

						int ch2 = m_serializationHandler.read();
						int ch3 = m_serializationHandler.read();

						stringWriter.write(((ch1 & 0x000F) << 12) |
								         ((ch2 & 0x003F) <<  6) |
								         ((ch3 & 0x003F) <<  0));

					}

					else
					{

						// Remaining lead bytes take one continuation byte, e.g. C3 A9 gives
						// U+00E9.
						int ch2 = m_serializationHandler.read();

						stringWriter.write(((ch1 & 0x001F) <<  6) |
						                 ((ch2 & 0x003F) <<  0));

					}

				}

			}

			catch ( IOException e )
			{

			}

			// If read throws an IOException, the text decoded up to that point becomes the result.
			m_result = stringWriter.toString();

		}

		return m_result;

	}


	/**
	 * Rejects names the platform charset registry does not support with
	 * UnsupportedEncodingException; otherwise stores the name as bytes for storeXMLDeclaration.
	 */
	public
	final
	void
	setEncoding(
		String encoding
	)
	throws
		UnsupportedEncodingException
	{

		if ( ! Charset.isSupported( encoding) )
		{

			throw
				(

					new UnsupportedEncodingException( encoding )

				);

		}

		m_encoding = new ByteArraySequence( encoding.getBytes( "UTF-8") );

	}


	/**
	 * Creates the serializer on first need with implicit encoding UTF-8, which getString's
	 * decoding relies on; the UnsupportedEncodingException declared by that call is ignored.
	 */
	protected
	final
	void
	ensureSerializer()
	{

		if ( m_serializationHandler == null )
		{

			m_serializationHandler = new SerializationHandler( m_unmarshaller );

			try
			{

				m_serializationHandler.setEncodingImplicit( "UTF-8" );

			}

			catch ( UnsupportedEncodingException e )
			{

			}

		}

	}


}
