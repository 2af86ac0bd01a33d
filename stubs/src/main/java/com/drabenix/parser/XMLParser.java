// Stand-in for the product's XML parser (outside library): parses a document into the events of an OutputSequence.
package com.drabenix.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

/**
 * Node ids count from 1. A document's root element has depth 0; the children, attributes and
 * namespaces of an element at depth d have depth d + 1. The document ends with setComplete().
 */
public class XMLParser {
    private final OutputSequence m_outputSequence;
    private final InputStream m_inputStream;

    public XMLParser(OutputSequence outputSequence, InputStream inputStream) {
        m_outputSequence = outputSequence;
        m_inputStream = inputStream;
    }

    public void parse() throws TLException, IOException {
        Events events = new Events();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(events);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", events);
            m_outputSequence.storeDocument(null);
            reader.parse(new InputSource(m_inputStream));
            m_outputSequence.setComplete();
        } catch (SAXException e) {
            if (e.getException() instanceof TLException) {
                throw (TLException) e.getException();
            }
            throw new TLException(e);
        } catch (ParserConfigurationException e) {
            throw new TLException(e);
        }
    }

    private static CharArrayReference chars(String s) {
        return s == null || s.isEmpty() ? null : new CharArraySequence(s.toCharArray());
    }

    private final class Events extends DefaultHandler2 {
        private final StringBuilder m_text = new StringBuilder();
        private final ArrayList<String[]> m_namespaces = new ArrayList<String[]>();
        private int m_depth;
        private int m_nodeId;
        private boolean m_inCData;

        private QName name(String uri, String local) {
            CharArrayReference ns = chars(uri);
            CharArrayReference localName = new CharArraySequence(local.toCharArray());
            return m_outputSequence.getNameTable() != null
                    ? m_outputSequence.getNameTable().get(ns, localName) : new QName(ns, localName);
        }

        private CharArrayReference prefix(String qName) {
            int colon = qName.indexOf(':');
            return colon < 0 ? null : chars(qName.substring(0, colon));
        }

        private void flushText() throws TLException {
            if (m_text.length() > 0) {
                CharArrayReference text = new CharArraySequence(m_text.toString().toCharArray());
                if (m_inCData) {
                    m_outputSequence.storeCData(++m_nodeId, text, m_depth, true);
                } else {
                    m_outputSequence.storeText(++m_nodeId, text, m_depth, true);
                }
                m_text.setLength(0);
            }
        }

        public void startPrefixMapping(String prefix, String uri) {
            m_namespaces.add(new String[] { prefix, uri });
        }

        public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
            try {
                flushText();
                m_outputSequence.storeElement(++m_nodeId, prefix(qName), name(uri, local), m_depth, null, false);
                for (String[] ns : m_namespaces) {
                    m_outputSequence.storeNamespace(++m_nodeId, chars(ns[0]), chars(ns[1]), m_depth + 1, null, true);
                }
                m_namespaces.clear();
                for (int i = 0; i < atts.getLength(); i++) {
                    m_outputSequence.storeAttribute(++m_nodeId, prefix(atts.getQName(i)),
                            name(atts.getURI(i), atts.getLocalName(i)),
                            new CharArraySequence(atts.getValue(i).toCharArray()), m_depth + 1, null, null, true);
                }
                m_depth++;
            } catch (TLException e) {
                throw new SAXException(e);
            }
        }

        public void endElement(String uri, String local, String qName) throws SAXException {
            try {
                flushText();
                m_depth--;
            } catch (TLException e) {
                throw new SAXException(e);
            }
        }

        public void characters(char[] ch, int start, int length) {
            m_text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            m_text.append(ch, start, length);
        }

        public void startCDATA() throws SAXException {
            try {
                flushText();
                m_inCData = true;
            } catch (TLException e) {
                throw new SAXException(e);
            }
        }

        public void endCDATA() throws SAXException {
            try {
                flushText();
                m_inCData = false;
            } catch (TLException e) {
                throw new SAXException(e);
            }
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
            try {
                flushText();
                m_outputSequence.storeComment(++m_nodeId, new CharArraySequence(new String(ch, start, length).toCharArray()),
                        m_depth, true);
            } catch (TLException e) {
                throw new SAXException(e);
            }
        }

        public void processingInstruction(String target, String data) throws SAXException {
            try {
                flushText();
                m_outputSequence.storePI(++m_nodeId, chars(target), new CharArraySequence(data.toCharArray()), m_depth,
                        new CharArraySequence(data.isEmpty() ? new char[0] : new char[] { ' ' }), true);
            } catch (TLException e) {
                throw new SAXException(e);
            }
        }
    }
}
