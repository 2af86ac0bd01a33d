// Stand-in for the product's XQuery sequence type (outside library): the type text, e.g. "xs:string", "element()*".
package com.drabenix.xquery.compile.types;

public class SequenceType {
    private final String m_text;

    public SequenceType(String text) {
        m_text = text.trim();
    }

    /** True for node kinds: node(), element(...), attribute(...), document-node(...), text(), comment(), processing-instruction(...). */
    public boolean isNode() {
        String t = m_text;
        return t.startsWith("node(") || t.startsWith("element(") || t.startsWith("attribute(")
                || t.startsWith("document-node(") || t.startsWith("text(") || t.startsWith("comment(")
                || t.startsWith("processing-instruction(") || t.startsWith("item(");
    }

    /** True when the occurrence indicator is * or +. */
    public boolean mayBeMultiple() {
        return m_text.endsWith("*") || m_text.endsWith("+");
    }

    public String toString() {
        return m_text;
    }
}
