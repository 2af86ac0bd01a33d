/*
 * Unmarshaller that reads from a byte range given to target() instead of from an input stream, so
 * one instance can be pointed at one buffer after another.
 */
package com.drabenix.tlapi.handler;

import java.io.IOException;

public
class
	TargetableUnmarshaller
extends
	Unmarshaller
{


	public
	TargetableUnmarshaller(
		NameTable nameTable
	)
	{

		// No stream is passed; data comes only through target.
		super( null, nameTable );

	}


	protected
	void
	validateHeader()
	{
	}


	/**
	 * The whole range is already in memory, so nothing is fetched; the assertion only checks that
	 * enough bytes remain.
	 */
	protected
	void
	ensureStream(
		int minimum
	)
	throws
		IOException
	{

		assert( m_offset + minimum <= m_length ) :

			"TargetableUnmarshaller::ensureStream():" +
			" insufficient bytes.";

	}


	protected
	void
	stream(
		boolean partialReported
	)
	throws
		IOException
	{

		// Sets m_length to -1 instead of reading more input.
		m_length = -1;

	}


	public
	void
	close()
	{

	}


	public
	final
	void
	target(
		long   instanceId,
		byte[] buffer    ,
		int    offset    ,
		int    length
	)
	{

		assert( buffer != null ) :

			"TargetableUnmarshaller::target():" +
			" array is null.";

		assert( ( offset >= 0  ) && ( length >= 0  ) &&

		        ( offset + length <= buffer.length ) ) :

			"TargetableUnmarshaller::target():" +
			" offset and length inconsistent.";

		setBaseInstanceId( instanceId );

		// The caller's array is used directly, not copied, so it must stay unchanged while it is
		// read.
		m_stream = buffer;
		m_offset = offset;
		m_length = length;

		m_isDone = false;

	}


	

}
