// Stand-in for the product's input sequence (outside library): a sequence of items, each XML text or a plain string, replayed as OutputSequence events.
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class InputSequence {
    private final String[] m_items;
    private int m_current;

    /** Items starting with '<' are parsed as XML; the others are text. */
    public InputSequence(String[] items) {
        m_items = items;
    }

    public boolean hasNext() {
        return m_current + 1 < m_items.length;
    }

    /** Moves to the next item; false when there is none. */
    public boolean next() {
        if (!hasNext()) {
            return false;
        }
        m_current++;
        return true;
    }

    /** Sends the current item's events to out, depths counted from the given depth. */
    public void storeAll(final OutputSequence out, final int depth) throws TLException {
        if (m_items.length == 0) {
            return;
        }
        final String item = m_items[m_current];
        if (!item.trim().startsWith("<")) {
            out.storeText(0, chars(item), depth, true);
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(new DefaultHandler() {
                int level = depth;
                int node = 0;
                final java.util.ArrayList<String[]> mappings = new java.util.ArrayList<String[]>();

                public void startPrefixMapping(String prefix, String uri) {
                    mappings.add(new String[] {prefix, uri});
                }

                public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
                    try {
                        int colon = qName.indexOf(':');
                        String prefix = colon < 0 ? null : qName.substring(0, colon);
                        out.storeElement(node++, chars(prefix), name(uri, local), level, null, false);
                        for (String[] m : mappings) {
                            out.storeNamespace(node++, chars(m[0]), chars(m[1]), level + 1, null, true);
                        }
                        mappings.clear();
                        for (int i = 0; i < atts.getLength(); i++) {
                            String aq = atts.getQName(i);
                            int c = aq.indexOf(':');
                            out.storeAttribute(node++, chars(c < 0 ? null : aq.substring(0, c)),
                                    name(atts.getURI(i), atts.getLocalName(i)), chars(atts.getValue(i)), level + 1,
                                    null, null, true);
                        }
                        level++;
                    } catch (TLException e) {
                        throw new SAXException(e);
                    }
                }

                public void endElement(String uri, String local, String qName) {
                    level--;
                }

                public void characters(char[] ch, int start, int length) throws SAXException {
                    try {
                        out.storeText(node++, chars(new String(ch, start, length)), level, true);
                    } catch (TLException e) {
                        throw new SAXException(e);
                    }
                }
            });
            reader.parse(new InputSource(new StringReader(item)));
        } catch (Exception e) {
            throw new TLException(e);
        }
    }

    private static QName name(String uri, String local) {
        return new QName(uri == null || uri.length() == 0 ? null : chars(uri), chars(local));
    }

    private static CharArraySequence chars(String s) {
        return s == null ? null : new CharArraySequence(s.toCharArray());
    }
}
