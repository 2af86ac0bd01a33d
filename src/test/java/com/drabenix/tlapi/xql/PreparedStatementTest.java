/*
 * Checks that prepared statements can be run again with new variables or new input streams, and
 * that a callable statement runs the stored procedure saved under its name.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Prepared and callable statements against the stand-in server. */
public class PreparedStatementTest extends XqlTestBase {
    /**
     * Wraps the text as a UTF-8 stream, used for the statement's input document.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void runsAgainWithOtherVariables() throws Exception {
        PreparedStatement ps = con.createPreparedStatement("declare variable $x external; $x * 2");
        ps.setIntVariable("x", 2);
        ResultSet rs = ps.execute();
        assertTrue(rs.next());
        assertEquals(4, rs.getInt());
        // Rebinding after an execute changes the next run: 5 * 2 gives 10.
        ps.setIntVariable("x", 5);
        rs = ps.execute();
        assertTrue(rs.next());
        assertEquals(10, rs.getInt());
    }

    @Test
    public void returnsItemsAgainAfterAnUpdate() throws Exception {
        PreparedStatement ps = con.createPreparedStatement("input(1, 'text/xml')/r/string(@v)");
        // The update runs with the document whose v is a; the following execute passes its own
        // stream.
        ps.executeUpdate(xml("<r v='a'/>"));
        ResultSet rs = ps.execute(new InputStream[] { xml("<r v='b'/>") });
        assertTrue(rs.next());
        // Gives b, not a, so the input of the earlier update does not carry over into the next
        // run.
        assertEquals("b", rs.getString());
        // One input document gives exactly one item.
        assertFalse(rs.next());
    }

    @Test
    public void callRunsTheStoredProcedureOfThatName() throws Exception {
        // The procedure is stored under twice with an external $n.
        con.createStatement().executeUpdate(
            "tig:save-stored-procedure('twice', 'declare variable $n external; $n * 2')");
        CallableStatement cs = con.createCallableStatement("twice");
        // 21 bound to n and doubled by the procedure gives 42.
        cs.setIntVariable("n", 21);
        ResultSet rs = cs.execute();
        assertTrue(rs.next());
        assertEquals(42, rs.getInt());
    }

    @Test(expected = XQLExecuteException.class)
    public void callOfAnUnknownProcedureFails() throws Exception {
        // The call with an unknown name fails when it is executed, not when it is created.
        con.createCallableStatement("nothing-by-this-name").execute();
    }
}
