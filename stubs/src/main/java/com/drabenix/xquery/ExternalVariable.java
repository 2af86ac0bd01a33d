// Stand-in for the product's external variable binding (outside library): name, declared type and value.
package com.drabenix.xquery;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;

public class ExternalVariable {
    private final QName m_name;
    private final SequenceType m_type;
    private final Object m_value;

    /** The value is an InputSequence for node or multi-valued types, a TypedValue otherwise. */
    public ExternalVariable(QName name, SequenceType type, Object value) {
        m_name = name;
        m_type = type;
        m_value = value;
    }

    public QName getName() {
        return m_name;
    }

    public SequenceType getType() {
        return m_type;
    }

    public Object getValue() {
        return m_value;
    }
}
