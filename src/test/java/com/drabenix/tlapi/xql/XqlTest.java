/*
 * Runs the XQL API end to end over a connection to the server from XqlTestBase. It covers logon by
 * URL, by properties and later logon; reading items as strings, typed values and byte streams;
 * bound variables and input documents; SAX and output-sequence callbacks; and error reporting.
 * Items are read one at a time with next(), and every getter and process call acts on the current
 * item.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.xml.io.OutputSequence;

/** The XQL API end to end against the stand-in server, listening on a free port. */
public class XqlTest extends XqlTestBase {
    /**
     * Calls next() until it returns false and collects the string form of each item.
     */
    private static List<String> strings(ResultSet rs) throws XQLException {
        List<String> items = new ArrayList<>();
        while (rs.next()) {
            items.add(rs.getString());
        }
        return items;
    }

    @Test
    public void connectsByUrlWithCredentialsAndByProperties() throws Exception {
        // Credentials are put into the URL after the // so that getConnection() needs no
        // arguments.
        Connection byUrl = DataSourceFactory.getDataSource(url.replace("//", "//admin@admin:"), null).getConnection();
        assertNotNull(byUrl.getSessionID());
        byUrl.logoff();
        // logoff clears the session id, and close follows separately.
        assertNull(byUrl.getSessionID());
        byUrl.close();

        Properties p = new Properties();
        // The credentials come from properties instead of a URL or arguments.
        p.setProperty("remoteHost", "127.0.0.1");
        p.setProperty("remotePort", String.valueOf(port));
        p.setProperty("user-name", "admin");
        p.setProperty("user-password", "admin");
        Connection byProps = DataSourceFactory.getDataSource(p).getConnection();
        assertEquals(List.of("2"), strings(byProps.createStatement().execute("1 + 1")));
        byProps.close();
    }

    @Test
    public void anonymousConnectionLogsOnLater() throws Exception {
        Properties p = new Properties();
        p.setProperty("remoteHost", "127.0.0.1");
        p.setProperty("remotePort", String.valueOf(port));
        Connection anonymous = DataSourceFactory.getDataSource(p).getConnection();
        // Without credentials, no session exists until logon.
        assertNull(anonymous.getSessionID());
        String session = anonymous.logon("admin", "admin");
        assertEquals(session, anonymous.getSessionID());
        anonymous.logoff();
        anonymous.close();
    }

    @Test
    public void readsItemsAsStringsAndTypedValues() throws Exception {
        Statement s = con.createStatement();
        // Element items come back as their serialized markup.
        assertEquals(List.of("<n>1</n>", "<n>2</n>", "<n>3</n>"),
            strings(s.execute("for $i in 1 to 3 return <n>{$i}</n>")));
        // Each item is read with the getter for its own type: int, boolean, double and string.
        ResultSet rs = s.execute("42, true(), 2.5e0, 'x'");
        assertTrue(rs.next());
        assertEquals(42, rs.getInt());
        assertTrue(rs.next());
        assertTrue(rs.getBoolean());
        assertTrue(rs.next());
        assertEquals(2.5, rs.getDouble(), 0);
        assertTrue(rs.next());
        assertEquals("x", rs.getString());
        assertFalse(rs.next());

        // items passed over unread, their text running across the read buffer's edge
        rs = s.execute("for $i in 1 to 2 return <e>{string-join(for $j in 1 to 1000 return '\u20ac', '')}</e>");
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertFalse(rs.next());
    }

    @Test
    public void bindsVariablesAndSequences() throws Exception {
        Statement s = con.createStatement();
        s.setIntVariable("a", 5);
        assertEquals(List.of("10"), strings(s.execute("declare variable $a as xs:int external; $a * 2")));
        // Each add appends to the sequence bound to s: 1, 2, 3 sum to 6.
        s.addIntVariable("s", 1);
        s.addIntVariable("s", 2);
        s.addIntVariable("s", 3);
        String sum = "declare variable $s as xs:int* external := (); sum($s)";
        assertEquals(List.of("6"), strings(s.execute(sum)));
        try {
            // A string cannot join a sequence that already holds ints.
            s.addStringVariable("s", "x");
            fail("a string was added to a sequence of xs:int");
        } catch (XQLException expected) {
        }
        s.clearVariables();
        // With no variables bound, $s falls back to its declared default (), and sum gives 0.
        assertEquals(List.of("0"), strings(s.execute(sum)));
    }

    @Test
    public void usesInputDocumentAndRunsUpdates() throws Exception {
        Statement s = con.createStatement();
        ByteArrayInputStream doc = new ByteArrayInputStream("<a><b>hi</b></a>".getBytes(StandardCharsets.UTF_8));
        // input(1, 'text/xml') reads the stream passed with execute.
        assertEquals(List.of("hi"), strings(s.execute("input(1, 'text/xml')//b/string()", doc)));

        s.executeUpdate("tig:insert-document('tig:///admin/ui/x.xml', <x/>)");
        // The inserted document can then be seen by a query in the same session.
        assertEquals(List.of("true"), strings(s.execute("fn:document-exists('tig:///admin/ui/x.xml')")));
    }

    @Test
    public void streamsSerializedBytes() throws Exception {
        ResultSet rs = con.createStatement().execute("<a><b>1</b></a>, <c>2</c>");
        assertTrue(rs.next());
        // getStream and getBinaryStream both serialize only the current item, without a
        // declaration.
        assertEquals("<a><b>1</b></a>", new String(rs.getStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(rs.next());
        assertEquals("<c>2</c>", new String(rs.getBinaryStream().readAllBytes(), StandardCharsets.UTF_8));
        assertFalse(rs.next());

        // attribute escapes in a two-byte encoding
        rs = con.createStatement().execute("<e a='x &amp; &quot;y&quot; &lt; z'>1</e>");
        assertTrue(rs.next());
        // With an explicit encoding a declaration is written, and &, " and < inside the attribute
        // are escaped.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-16\"?><e a=\"x &amp; &quot;y&quot; &lt; z\">1</e>",
            new String(rs.getStream("UTF-16").readAllBytes(), StandardCharsets.UTF_16));

        // ']' next to '<' and a ']' run before '>' in text
        rs = con.createStatement().execute("<t>{'x]<y]]]>z'}</t>");
        assertTrue(rs.next());
        // A lone ] stays as it is, < is always escaped, and the > that ends ]]> is escaped too.
        assertEquals("<t>x]&lt;y]]]&gt;z</t>", rs.getString());
    }

    @Test
    public void processesSaxEventsAndOutputSequences() throws Exception {
        StringBuilder sax = new StringBuilder();
        // Records only start tags, by local name, and text, so the string shows the order of
        // events.
        DefaultHandler handler = new DefaultHandler() {
            public void startElement(String uri, String local, String qName, Attributes atts) {
                sax.append('<').append(local).append('>');
            }

            public void characters(char[] ch, int start, int length) {
                sax.append(ch, start, length);
            }
        };
        ResultSet rs = con.createStatement().execute("<a><b>1</b></a>, <c><d>2</d></c>");
        assertTrue(rs.next());
        // process feeds the whole current item to the handler.
        rs.process(handler);
        assertEquals("<a><b>1", sax.toString());
        // node by node, one handler for the item
        assertTrue(rs.next());
        // Each processNode call feeds one node and returns false once the item is used up.
        while (rs.processNode(handler)) {
        }
        assertEquals("<a><b>1<c><d>2", sax.toString());

        List<String> events = new ArrayList<>();
        // Records element local names from argument 2 of storeElement and text from argument 1 of
        // storeText.
        OutputSequence os = (OutputSequence) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { OutputSequence.class }, (proxy, method, args) -> {
                if (method.getName().equals("storeElement")) {
                    events.add(args[2].toString());
                } else if (method.getName().equals("storeText")) {
                    events.add(args[1].toString());
                }
                return null;
            });
        rs = con.createStatement().execute("<a><b>1</b></a>, <c/>");
        assertTrue(rs.next());
        ((ResultSetImpl) rs).processOutputSequence(os);
        // One call after the first next() records both items, so it runs from the current item to
        // the end of the sequence.
        assertEquals(List.of("a", "b", "1", "c"), events);
    }

    @Test
    public void processFeedsASerializerNamespacesAndLongText() throws Exception {
        // a character that straddles the handler's 1024-byte text slices, and namespace declarations
        String text = "a".repeat(1023) + "\u00e9-end";
        ResultSet rs = con.createStatement().execute("<a xmlns='u'><b xmlns:p='v' p:x='1'>" + text + "</b></a>, <c><d>1</d></c>");
        assertTrue(rs.next());
        String out = serialize(rs);
        // endsWith allows for anything the serializer writes before the element, such as a
        // declaration.
        assertTrue(out, out.endsWith("<a xmlns=\"u\"><b xmlns:p=\"v\" p:x=\"1\">" + text + "</b></a>"));
        // elements in no namespace
        assertTrue(rs.next());
        out = serialize(rs);
        assertTrue(out, out.endsWith("<c><d>1</d></c>"));
    }

    private static String serialize(ResultSet rs) throws Exception {
        // Saxon's identity handler, which wants "" for no namespace
        javax.xml.transform.sax.TransformerHandler serializer = new net.sf.saxon.TransformerFactoryImpl().newTransformerHandler();
        java.io.StringWriter out = new java.io.StringWriter();
        serializer.setResult(new javax.xml.transform.stream.StreamResult(out));
        rs.process(serializer);
        return out.toString();
    }

    @Test
    public void reportsErrors() throws Exception {
        DataSource ds = DataSourceFactory.getDataSource(url, null);
        try {
            ds.getConnection("admin", "wrong");
            fail();
        } catch (XQLAuthenticationException expected) {
            int links = 0;
            // The count stops at 10, so a chain that loops back on itself cannot hang the test.
            for (XQLException e = expected; e != null && links < 10; e = e.getNextXQLException()) {
                links++;
            }
            assertTrue("the chain of causes ends", links < 10);
        }

        int free;
        // A port is taken from a socket that is then closed, leaving a port with nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        try {
            // Connecting to that port fails with XQLConnectionException.
            DataSourceFactory.getDataSource("xql:rdtaxql://127.0.0.1:" + free, null).getConnection("admin", "admin");
            fail();
        } catch (XQLConnectionException expected) {
        }

        try {
            con.createStatement().execute("error(xs:QName('local:bad'), 'query went wrong')");
            fail();
        } catch (XQLException expected) {
            // The message passed to error() shows up in the exception message.
            assertTrue(expected.getMessage(), expected.getMessage().contains("query went wrong"));
        }
    }
}
