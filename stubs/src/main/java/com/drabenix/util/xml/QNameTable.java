// Stand-in for the product's name table (outside library): interns qualified names and numbers them from 0.
package com.drabenix.util.xml;

import java.util.ArrayList;
import java.util.HashMap;

import com.drabenix.util.CharArrayReference;

public class QNameTable {
    private final HashMap<String, QName> m_byKey = new HashMap<String, QName>();
    private final ArrayList<QName> m_byId = new ArrayList<QName>();

    public int getSize() {
        return m_byId.size();
    }

    /** The table's name for namespace URI (or null) and local name, added on first use. */
    public QName get(CharArrayReference namespaceURI, CharArrayReference localName) {
        String key = QName.key(namespaceURI, localName);
        QName name = m_byKey.get(key);
        if (name == null) {
            name = new QName(namespaceURI == null ? null : namespaceURI.copy(true), localName.copy(true), m_byId.size());
            m_byKey.put(key, name);
            m_byId.add(name);
        }
        return name;
    }

    public QName get(int uniqueId) {
        return m_byId.get(uniqueId);
    }
}
