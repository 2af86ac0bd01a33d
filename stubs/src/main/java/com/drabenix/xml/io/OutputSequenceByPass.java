// Stand-in for the product's pass-through output sequence (outside library): ignores every event; subclasses override those they want.
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

public class OutputSequenceByPass implements OutputSequence {
    public OutputSequenceByPass() {
    }

    public QNameTable getNameTable() {
        return null;
    }

    public void setComplete() throws TLException {
    }

    public void storeDocument(CharArrayReference documentURI) throws TLException {
    }

    public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
            CharArrayReference standalone, CharArrayReference original) throws TLException {
    }

    public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
            CharArrayReference declarations, Object markup, boolean complete) throws TLException {
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
            ElementAnnotation annotation, boolean isNil) throws TLException {
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
            int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException {
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
            AttributeMarkup markup, boolean complete) throws TLException {
    }

    public void storeText(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException {
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference text, int depth, boolean complete)
            throws TLException {
    }

    public void storeComment(int nodeId, CharArrayReference text, int depth, boolean complete)
            throws TLException {
    }

    public void storeCData(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException {
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
            CharArrayReference whiteSpace, boolean complete) throws TLException {
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] array, int offset, int length,
            int depth, boolean complete) throws TLException {
    }

    public void storeTypedValue(TypedValue value) throws TLException {
    }
}
