/*
 * Checks that query options set on a statement change the results, that the result set reports
 * those options back through its metadata, and that warnings chain and can be cleared. It also
 * checks that the connection's database metadata is filled in.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Query options, warnings and metadata against the stand-in server. */
public class QueryOptionTest extends XqlTestBase {
    @Test
    public void characterEncodingShowsInTheBinaryStream() throws Exception {
        Statement s = con.createStatement();
        // The encoding option puts a declaration naming UTF-16 before the document, and the bytes
        // must decode as UTF-16.
        s.setQueryOption(QueryOption.CHARACTER_ENCODING, "UTF-16");
        ResultSet rs = s.execute("document { <a>\u00e9</a> }");
        assertTrue(rs.next());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-16\"?><a>\u00e9</a>",
            new String(rs.getBinaryStream().readAllBytes(), StandardCharsets.UTF_16));
    }

    @Test
    public void noResultOptionAndMetaData() throws Exception {
        Statement s = con.createStatement();
        s.setQueryOption(QueryOption.NO_RESULT, "true");
        ResultSet rs = s.execute("1");
        // With NO_RESULT set, the query 1 returns no items at all.
        assertFalse(rs.next());
        assertEquals("text/xml", rs.getMetaData().getContentType());
        // Options are keyed by the option's toString form and hold the value as it was set.
        assertEquals("true", rs.getMetaData().getQueryOptions().get(QueryOption.NO_RESULT.toString()));

        DatabaseMetaData md = con.getMetaData();
        assertFalse(md.getVendorName().isEmpty());
        assertFalse(md.getProductName().isEmpty());
        assertFalse(md.getProductVersion().isEmpty());
    }

    @Test
    public void warningsChainAndClear() throws Exception {
        // Each option declaration yields one warning that names it, and the warnings are chained
        // in declaration order.
        String query = "declare namespace saxon = 'http://saxon.sf.net/';"
            + " declare option saxon:one 'x'; declare option saxon:two 'y'; 1";
        Statement s = con.createStatement();
        ResultSet rs = s.execute(query);
        XQLWarning first = s.getWarnings();
        assertTrue(first.getMessage(), first.getMessage().contains("one"));
        assertTrue(first.getNextWarning().getMessage().contains("two"));
        // There are exactly two warnings.
        assertNull(first.getNextWarning().getNextWarning());
        // The result set also carries the first warning.
        assertTrue(rs.getWarnings().getMessage().contains("one"));
        s.clearWarnings();
        // After clearWarnings the statement holds no warnings.
        assertNull(s.getWarnings());

        // the same query run again
        PreparedStatement ps = con.createPreparedStatement(query);
        // Warnings are reported on every run of the prepared query, not only on the first.
        assertTrue(ps.execute().getWarnings().getMessage().contains("one"));
        assertTrue(ps.execute().getWarnings().getMessage().contains("one"));
    }
}
