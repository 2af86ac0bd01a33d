// Stand-in for the product's qualified name (outside library): namespace URI and local name as char references.
package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

public class QName {
    private final CharArrayReference m_namespaceURI;
    private final CharArrayReference m_localName;
    private final int m_uniqueId;

    public QName(CharArrayReference namespaceURI, CharArrayReference localName) {
        this(namespaceURI, localName, -1);
    }

    QName(CharArrayReference namespaceURI, CharArrayReference localName, int uniqueId) {
        m_namespaceURI = namespaceURI;
        m_localName = localName;
        m_uniqueId = uniqueId;
    }

    public CharArrayReference getLocalName() {
        return m_localName;
    }

    /** The id a QNameTable gave this name, or -1 when it was made outside a table. */
    public int getUniqueId() {
        return m_uniqueId;
    }

    /** The name in Clark form, {namespace}local (local alone when it has no namespace). */
    public String getClarkForm() {
        return toString();
    }

    /** The name as {namespace}local, or local when it has no namespace. */
    public String toString() {
        return key(m_namespaceURI, m_localName);
    }

    static String key(CharArrayReference namespaceURI, CharArrayReference localName) {
        return (namespaceURI == null ? "" : "{" + namespaceURI + "}") + localName;
    }
}
