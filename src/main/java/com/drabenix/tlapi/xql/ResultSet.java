/*
 * Declares a cursor over query results. next advances the cursor, and the current item can be read
 * as a primitive, a string, a character or binary stream with an optional encoding, or as SAX
 * events. process delivers whole results to a ContentHandler, and processNode delivers them node
 * by node and returns a boolean. Warnings and metadata can be read, warnings can be cleared, and
 * close releases the result.
 */
package com.drabenix.tlapi.xql;

import java.io.InputStream;

import org.xml.sax.ContentHandler;

public interface ResultSet
{
    InputStream getBinaryStream()
        throws XQLException, XQLInvalidOperationException;

    InputStream getBinaryStream(String encoding)
        throws XQLException, XQLInvalidOperationException,
            XQLInvalidEncodingException;

    void close()
        throws XQLException;

    boolean next()
        throws XQLException;

    XQLWarning getWarnings()
        throws XQLException;

    void clearWarnings()
        throws XQLException;

    ResultSetMetaData getMetaData()
        throws XQLException;

    void process(ContentHandler handler)
        throws XQLException, XQLInvalidOperationException;

    boolean processNode(ContentHandler handler)
        throws XQLException, XQLInvalidOperationException;

    int getInt()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

    float getFloat()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

    double getDouble()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

    long getLong()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

    short getShort()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

    boolean getBoolean()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

    byte getByte()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException;

    String getString()
        throws XQLException, XQLInvalidOperationException;

    InputStream getStream()
        throws XQLException, XQLInvalidOperationException;

    InputStream getStream(String encoding)
        throws XQLException, XQLInvalidOperationException,
            XQLInvalidEncodingException;
}
