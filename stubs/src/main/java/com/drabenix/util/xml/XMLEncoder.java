// Stand-in for the product's XML escaper (outside library): writes text with the XML special characters escaped.
package com.drabenix.util.xml;

import java.io.PrintWriter;

import com.drabenix.util.CharString;

public final class XMLEncoder {
    private XMLEncoder() {
    }

    /** Writes the value with &amp;, &lt;, &gt; and &quot; escaped, fit for text and attribute values. */
    public static void encodeXMLValue(PrintWriter writer, CharString value) {
        String text = value.toString();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': writer.write("&amp;"); break;
                case '<': writer.write("&lt;"); break;
                case '>': writer.write("&gt;"); break;
                case '"': writer.write("&quot;"); break;
                default: writer.write(c);
            }
        }
    }
}
