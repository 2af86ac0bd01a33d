/*
 * Passes typed atomic values and binary data from the store callbacks on to an
 * XQueryContentHandler, on top of the plain SAX handling inherited from SAXHandler. Typed values
 * may arrive in chunks; the non-final chunks are gathered in a shared string buffer and reported
 * as one string once the final chunk comes. Type codes become names by lookup in NAMES. The
 * handler must be set, either by the constructor or by setContentHandler, before any store call.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import org.xml.sax.ContentHandler;

/**
 * 
 * A SAXHandler for XQuery applications. 
 * 
 */
public class XQuerySAXHandler extends SAXHandler 
{
    /**
     * The XQueryContentHandler of this XQuerySAXHandler.
     */
    protected XQueryContentHandler m_xqueryContentHandler;
    
    /**
     * A character buffer for string conversion.
     */
    protected final UnsyncStringBuffer m_unsyncStringBuffer;
    
    /**
     * Creates a new SAXHandler.
     */
    public XQuerySAXHandler() 
    {
        // This constructor leaves m_xqueryContentHandler null, so setContentHandler must run
        // before storeTypedValue or storeBinary.
        m_unsyncStringBuffer = new UnsyncStringBuffer();
    }

    /**
     * Creates a new SAXHandler.
     */
    public XQuerySAXHandler(
        XQueryContentHandler contentHandler) 
    {
        super(contentHandler);
        // Kept with its XQuery type so that atomicValue and binary can be called without a cast.
        m_xqueryContentHandler = contentHandler;
        m_unsyncStringBuffer = new UnsyncStringBuffer();
    }

    public void storeTypedValue(long instanceId,
        int type,
        ByteArrayReference data,
        boolean termin)
        throws Exception
    {
        assert m_xqueryContentHandler != null : "XQuerySAXHandler::storeTypedValue(): m_xqueryContentHandler is null.";
        assert data != null : "XQuerySAXHandler::storeTypedValue(): value is null.";
        // The valid range is 0 to 56; for example, type 38 gives "xs:negativeInteger".
        assert type >= 0 && type < NAMES.length : "XQuerySAXHandler:;storeTypedValue(): type out of range.";

        // termin marks the final chunk of a value; only then is atomicValue called.
        if (termin)
        {
            // An empty buffer means the value came in a single chunk, so it is converted and
            // passed on directly, skipping the buffer.
            if (m_unsyncStringBuffer.length() == 0)
            {
                m_xqueryContentHandler.atomicValue(
                    NAMES[type],
                    convert(data));
            } else
            {
                // The final chunk joins the earlier ones so the whole value is reported once.
                convert(m_unsyncStringBuffer, data);
                m_xqueryContentHandler.atomicValue(
                    NAMES[type],
                    m_unsyncStringBuffer.toString());
                // Clearing is needed so the next value does not start with this one's text.
                m_unsyncStringBuffer.clear();
            }
        } else
        {
            // Non-final chunk: it is only stored, and no callback is made yet.
            convert(m_unsyncStringBuffer, data);
        }

    } // storeTypedValue(long, int, ByteArrayReference, boolean)
    
    
    public void storeBinary(long instanceId,
        ByteArrayReference mimeType,
        ByteArrayReference data,
        int depth,
        boolean termin)
        throws Exception
    {
        assert m_xqueryContentHandler != null : "XQuerySAXHandler::storeBinary(): m_xqueryContentHandler is null.";
        assert data != null : "XQuerySAXHandler::storeBinary(): data is null.";

        // Runs before the binary callback, so that call comes after whatever closeElements emits
        // for this depth.
        closeElements(depth);
        
        // The data's array, offset and length are passed through as they are, and termin tells the
        // receiver whether more chunks follow.
        m_xqueryContentHandler.binary(
            convert(mimeType),
            data.getArray(),
            data.getOffset(),
            data.getLength(),
            termin); 

    } // storeBinary(long, ByteArrayReference, ByteArrayReference, int, boolean)

    /**
     * Sets the ContentHandler of this SAXHandler.
     */ 
    public void setContentHandler(ContentHandler contentHandler)
    {
        super.setContentHandler(contentHandler);
        
        // With assertions disabled, a handler of the wrong type instead fails at the cast below
        // with a ClassCastException, after super has already stored it.
        assert contentHandler instanceof XQueryContentHandler : "XQuerySAXHandler::setContentHandler(): contentHandler is not an XQueryContentHandler.";
        
        m_xqueryContentHandler = (XQueryContentHandler)contentHandler;
    }

    /**
     * Type names, indexed by type code.
     */
    private static final String[] NAMES =
    {   "none",
        "xs:anyType",
        "xs:anySimpleType",
        "xdt:anyAtomicType",
        "xdt:untypedAtomic",
        null,
        null,
        null,
        null,
        null,

        "xs:anyURI",
        "xs:base64Binary",
        "xs:boolean",
        "xs:byte",
        "xs:date",
        "xs:dateTime",
        "xdt:dayTimeDuration",
        "xs:decimal",
        "xs:double",
        "xs:duration",

        "xs:ENTITIES",
        "xs:ENTITY",
        "xs:float",
        "xs:gDay",
        "xs:gMonth",
        "xs:gMonthDay",
        "xs:gYear",
        "xs:gYearMonth",
        "xs:hexBinary",
        "xs:ID",

        "xs:IDREF",
        "xs:IDREFS",
        "xs:int",
        "xs:integer",
        "xs:language",
        "xs:long",
        "xs:Name",
        "xs:NCName",
        "xs:negativeInteger",   // type 38
        "xs:NMTOKEN",

        "xs:NMTOKENS",
        "xs:nonNegativeInteger",
        "xs:nonPositiveInteger",
        "xs:normalizedString",
        "xs:NOTATION",
        "xs:positiveInteger",
        "xs:QName",
        "xs:short",
        "xs:string",
        "xs:time",

        "xs:token",
        "xs:unsignedByte",
        "xs:unsignedInt",
        "xs:unsignedLong",
        "xs:unsignedShort",
        "xdt:yearMonthDuration", // type 55
        null
    };
}
