// Stand-in for the product's sequence serializer (outside library): writes the events of an item as XML text in the given encoding.
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class OutputSequenceSerializer extends OutputSequenceByPass {
    private final Writer m_out;
    /** Qualified names of the open elements, outermost first; the element at index d has depth d. */
    private final ArrayList<String> m_open = new ArrayList<String>();
    private boolean m_startTagOpen;
    private int m_baseDepth = -1;

    public OutputSequenceSerializer(OutputStream out, String encoding) throws IOException {
        m_out = new OutputStreamWriter(out, encoding);
    }

    /** Closes the open elements and flushes; the next event starts a new item. */
    public void setComplete() throws TLException {
        try {
            closeTo(0);
            m_out.flush();
            m_baseDepth = -1;
        } catch (IOException e) {
            throw new TLException(e);
        }
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
            ElementAnnotation annotation, boolean isNil) throws TLException {
        try {
            int level = level(depth);
            closeTo(level);
            String qname = (prefix == null || prefix.getLength() == 0) ? name.getLocalName().toString()
                    : prefix + ":" + name.getLocalName();
            m_out.write('<');
            m_out.write(qname);
            m_open.add(qname);
            m_startTagOpen = true;
        } catch (IOException e) {
            throw new TLException(e);
        }
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
            int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException {
        String qname = (prefix == null || prefix.getLength() == 0) ? name.getLocalName().toString()
                : prefix + ":" + name.getLocalName();
        writeAttribute(qname, value.toString());
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
            AttributeMarkup markup, boolean complete) throws TLException {
        String qname = (prefix == null || prefix.getLength() == 0) ? "xmlns" : "xmlns:" + prefix;
        writeAttribute(qname, namespaceURI == null ? "" : namespaceURI.toString());
    }

    public void storeText(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException {
        writeText(depth, escape(text.toString(), false));
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference text, int depth, boolean complete)
            throws TLException {
        writeText(depth, text.toString());
    }

    public void storeCData(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException {
        writeText(depth, "<![CDATA[" + text + "]]>");
    }

    public void storeComment(int nodeId, CharArrayReference text, int depth, boolean complete)
            throws TLException {
        writeText(depth, "<!--" + text + "-->");
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
            CharArrayReference whiteSpace, boolean complete) throws TLException {
        writeText(depth, "<?" + target + (data == null ? "" : " " + data) + "?>");
    }

    public void storeTypedValue(TypedValue value) throws TLException {
        writeText(m_open.size(), escape(value.asString(), false));
    }

    private void writeAttribute(String qname, String value) throws TLException {
        try {
            m_out.write(' ');
            m_out.write(qname);
            m_out.write("=\"");
            m_out.write(escape(value, true));
            m_out.write('"');
        } catch (IOException e) {
            throw new TLException(e);
        }
    }

    /** Text at depth d is a child of the element at depth d-1 (top-level text has depth 0). */
    private void writeText(int depth, String text) throws TLException {
        try {
            closeTo(Math.min(level(depth), m_open.size()));
            endStartTag();
            m_out.write(text);
        } catch (IOException e) {
            throw new TLException(e);
        }
    }

    private int level(int depth) {
        if (m_baseDepth < 0) {
            m_baseDepth = depth;
        }
        return Math.max(0, depth - m_baseDepth);
    }

    private void endStartTag() throws IOException {
        if (m_startTagOpen) {
            m_out.write('>');
            m_startTagOpen = false;
        }
    }

    /** Closes open elements until only the given number stay open. */
    private void closeTo(int keep) throws IOException {
        while (m_open.size() > keep) {
            String qname = m_open.remove(m_open.size() - 1);
            if (m_startTagOpen) {
                m_out.write("/>");
                m_startTagOpen = false;
            } else {
                m_out.write("</" + qname + ">");
            }
        }
        endStartTag();
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': if (attribute) { b.append("&quot;"); break; }
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
