// Stand-in for the product's output sequence interface (outside library): the events of an XDM sequence, as chars and QNames.
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

/**
 * The char references passed in are only valid during the call. depth is 0 for top-level nodes and a
 * document's root element; complete is false while more chunks of the same node follow.
 */
public interface OutputSequence {
    /** The table QNames are to be taken from, or null. */
    QNameTable getNameTable();

    /** Ends the current item. */
    void setComplete() throws TLException;

    void storeDocument(CharArrayReference documentURI) throws TLException;

    void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
            CharArrayReference standalone, CharArrayReference original) throws TLException;

    void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
            CharArrayReference declarations, Object markup, boolean complete) throws TLException;

    void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
            boolean isNil) throws TLException;

    void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
            TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException;

    void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
            AttributeMarkup markup, boolean complete) throws TLException;

    void storeText(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException;

    void storeWhiteSpace(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException;

    void storeComment(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException;

    void storeCData(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException;

    void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
            CharArrayReference whiteSpace, boolean complete) throws TLException;

    void storeBinary(int nodeId, CharArrayReference contentType, byte[] array, int offset, int length, int depth,
            boolean complete) throws TLException;

    void storeTypedValue(TypedValue value) throws TLException;
}
