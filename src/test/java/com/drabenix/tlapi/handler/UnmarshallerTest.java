/*
 * Builds a result stream by hand with DataOutputStream and reads it back with Unmarshaller.
 * resultStream writes the protocol header, an encoding name, a table of three names and then three
 * items: a document with a namespaced child and an escaped attribute, an xs:integer and an
 * xs:string. The test reads the stream twice, once item by item through StringHandler and once as
 * a whole through SerializationHandler with another output encoding.
 */
package com.drabenix.tlapi.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.Marshalling;

/** Reads a hand-made result stream: a document, an xs:integer and an xs:string item. */
public class UnmarshallerTest {
    /**
     * The expected output: the attribute value written as "v<&" comes back escaped, and ö stays a
     * literal character.
     */
    private static final String DOCUMENT =
        "<root xmlns:p=\"urn:x\" att=\"v&lt;&amp;\"><p:child>hello w\u00f6rld</p:child></root>";

    /**
     * Every write helper appends to this one buffer, so the order of calls is the order of the
     * stream.
     */
    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
    private final DataOutputStream m_out = new DataOutputStream(m_bytes);

    /** A string field: its length in UTF-16 units, then its modified UTF-8 bytes; null is -1. */
    private void string(String s) throws IOException {
        // A null string is encoded as a length of -1 with no bytes after it.
        if (s == null) {
            m_out.writeShort(-1);
            return;
        }
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        // writeUTF puts a two-byte byte count first. That count is replaced by the UTF-16 length,
        // so "hello wörld" gets 11 while 12 bytes follow, because ö takes two bytes.
        new DataOutputStream(utf).writeUTF(s);
        m_out.writeShort(s.length());
        m_out.write(utf.toByteArray(), 2, utf.size() - 2);
    }

    /**
     * Each name entry is the marker 0x7FFD, the id by which elements and attributes later refer to
     * it, and its namespace and local name.
     */
    private void name(int id, String namespaceURI, String localName) throws IOException {
        m_out.writeShort(0x7FFD);
        m_out.writeShort(id);
        string(namespaceURI);
        string(localName);
    }

    private byte[] resultStream() throws IOException {
        m_out.write(Marshalling.PROTOCOL_HEADER);
        // These four bytes and the encoding name follow the header directly; the reader expects
        // them in this order.
        m_out.write(new byte[] {0, 1, 0, 0});
        string("UTF-8");
        m_out.writeShort(0x7FFF);
        name(1, null, "root");
        name(2, null, "att");
        name(3, "urn:x", "child");
        m_out.writeShort(9);                    // document
        string(null);
        m_out.writeShort(1);                    // element root, level 0
        m_out.writeInt(0);
        m_out.writeShort(0);
        m_out.writeShort(1);
        m_out.writeShort(0);
        string(null);
        m_out.writeShort(13);                   // xmlns:p="urn:x"
        m_out.writeInt(0);
        string("p");
        string("urn:x");
        m_out.writeShort(1);
        m_out.writeShort(0);
        m_out.writeShort(2);                    // att="v<&"
        m_out.writeInt(0);
        string(null);
        m_out.writeShort(2);
        string("v<&");
        m_out.writeShort(1);
        m_out.writeShort(0);
        m_out.writeShort(0);
        m_out.writeShort(1);                    // element p:child, level 1
        m_out.writeInt(0);
        m_out.writeShort(1);
        m_out.writeShort(3);
        m_out.writeShort(0);
        string("p");
        m_out.writeShort(3);                    // text, level 2
        m_out.writeInt(0);
        m_out.writeShort(2);
        string("hello w\u00f6rld");
        m_out.writeShort(0x7FFF);
        m_out.writeShort(16);                   // xs:integer
        m_out.writeShort(33);
        string("42");
        m_out.writeShort(0x7FFF);
        m_out.writeShort(16);                   // xs:string
        m_out.writeShort(48);
        string("x");
        m_out.writeShort(0x7FFF);
        // The items are read back in the order they were written here: document, "42", "x".
        return m_bytes.toByteArray();
    }

    @Test
    public void readsItemsAsStringsAndAsSerializedBytes() throws Exception {
        byte[] stream = resultStream();

        Unmarshaller unmarshaller = new Unmarshaller(new ByteArrayInputStream(stream));
        // For each item next() must return true before processAll, and StringHandler yields that
        // item's string value.
        for (String expected : new String[] {DOCUMENT, "42", "x"}) {
            assertTrue(unmarshaller.next());
            StringHandler handler = new StringHandler(unmarshaller);
            unmarshaller.processAll(handler);
            assertEquals(expected, handler.getString());
        }
        // After the three items next() returns false.
        assertFalse(unmarshaller.next());

        // A new Unmarshaller is needed because the first one has consumed the stream.
        unmarshaller = new Unmarshaller(new ByteArrayInputStream(stream));
        assertTrue(unmarshaller.next());
        SerializationHandler serializer = new SerializationHandler(unmarshaller);
        // With all mode on, one serialization writes the document and then the items 42 and x
        // after it, as the expected string shows.
        serializer.enableAllMode(true);
        // ISO-8859-1 can hold ö in one byte, so decoding with the same charset restores the text,
        // and the XML declaration names that encoding.
        serializer.setEncoding("ISO-8859-1");
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + DOCUMENT + "42x",
            new String(StreamHelper.copy(serializer), "ISO-8859-1"));
    }
}
