/*
 * Extends the SAX content handler with two extra callbacks for XQuery output that is not text: a
 * slice of binary data, and a typed atomic value already parsed into an object.
 */
package com.drabenix.tlapi;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface XQueryContentHandler extends ContentHandler {
  public void binary( String type, byte [] binaryData,
                      int offset, int len, boolean decoded )
                        throws SAXException;

  public void atomicValue( String type, Object parsedValue )
                              throws SAXException;
}
