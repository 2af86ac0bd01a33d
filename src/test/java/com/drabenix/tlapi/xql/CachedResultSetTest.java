package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.xql.impl.CachedResultSet;
import com.drabenix.tlapi.xql.impl.StatementImpl;

/** A cached result set: its tree read back node by node from the cache. */
public class CachedResultSetTest extends XqlTestBase {
    /** An output sequence that notes "id name" per element, "id @name=value" per attribute, "id text" per text. */
    private static AnnotatedOutputSequence recorder(List<String> events) {
        long[] id = new long[1];
        return (AnnotatedOutputSequence) Proxy.newProxyInstance(CachedResultSetTest.class.getClassLoader(),
            new Class<?>[] { AnnotatedOutputSequence.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "nextNodeId": id[0] = (Long) args[0]; break;
                    case "storeElement": events.add(id[0] + " " + args[2]); break;
                    case "storeAttribute": events.add(id[0] + " @" + args[2] + "=" + args[3]); break;
                    case "storeText": events.add(id[0] + " " + args[1]); break;
                    default: break;
                }
                return null;
            });
    }

    @Test
    public void navigatesTheCachedTree() throws Exception {
        Statement s = con.createStatement();
        ((StatementImpl) s).setCachedResultSets(true);
        // More than the 4 KB the cache keeps in memory, so its tail lies in the temporary file.
        // Ids: r 1, @a 2, then per c: c, @b, text (the last c is 1200).
        CachedResultSet rs = (CachedResultSet) s.execute(
            "<r a='1'>{for $i in 1 to 400 return <c b='{$i}'>{$i}</c>}</r>");
        assertTrue(rs.next());
        rs.processOutputSequence(recorder(new ArrayList<>()));
        assertEquals(1, rs.getChildCount(0));
        assertEquals(400, rs.getChildCount(1));
        assertEquals(1, rs.getAttributeCount(1));
        assertTrue(rs.isTreeComplete(1));

        List<String> events = new ArrayList<>();
        rs.getAttributeNodes(1, 0, 0, recorder(events));
        rs.getChildNodes(1, 399, 399, recorder(events));
        rs.getNode(1201, recorder(events));
        assertEquals(List.of("2 @a=1", "1200 c", "1201 @b=400"), events);

        events.clear();
        rs.retrieveTree(1200, recorder(events));
        assertEquals(List.of("1200 c", "1201 @b=400", "1202 400"), events);

        events.clear();
        rs.getPathToRoot(1202, recorder(events));
        assertEquals(List.of("1202 400", "1200 c", "1 r"), events);
    }
}
