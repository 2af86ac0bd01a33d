/*
 * Exercises word lists, per-node indexes and full-text settings through the admin API against the
 * server that ServerTestBase starts. addWordList saves a list that the index test later names by
 * id. addCollection builds a path alias, a native data source, a database and a "books" collection
 * from a sample document, and node looks up a child of that collection's root element by local
 * name. After each change the tests fetch the collection from the server again, so the assertions
 * check what was stored rather than the object the test changed.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AbstractBusinessObject.FullTextData;
import com.drabenix.tlapi.boa.impl.DataManager;
import com.drabenix.tlapi.boa.impl.WordListImpl;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

/** Word lists, indexes on a native collection's nodes and full-text indexes, through the admin API. */
public class AdminIndexesTest extends ServerTestBase {

    /**
     * Like Runnable, but it may throw checked exceptions, so lambdas and method references such as
     * read::update can be passed to fails.
     */
    private interface Call {
        void run() throws Exception;
    }

    /** The call fails with a BusinessObjectException. */
    private static void fails(Call call) throws Exception {
        try {
            call.run();
            // fail throws an AssertionError, which is not a BusinessObjectException, so a call
            // that is accepted still fails the test instead of being swallowed by the catch below.
            fail("accepted");
        } catch (BusinessObjectException expected) {
        }
    }

    private void addWordList(String id) throws Exception {
        // The cast reaches WordListImpl.setData. wordListIsSavedListedAndReadBack reads the six
        // values back: inclusive true, minimum length "3" read as 3, not case-sensitive, words "a"
        // and "the", delimiters ",;" and space also a delimiter.
        WordList list = BusinessObjectFactory.createWordList(id);
        ((WordListImpl) list).setData(true, "3", false, new String[] {"a", "the"}, ",;", true);
        // Saving on the server is what lets getWordListIds list the id and lets createWordIndex
        // refer to it by name.
        server.addWordList(list);
    }

    /** Collection "books" of a new database, made on a new native data source from a sample document. */
    private NativeCollection addCollection(String name) throws Exception {
        PathAlias alias = BusinessObjectFactory.createPathAlias(name);
        // The path is built from the name, so each collection that addCollection creates gets its
        // own directory under /var/data.
        alias.setPath("/var/data/" + name);
        server.addPathAlias(alias);
        Adapter adapter = server.getAdapter("Native");
        adapter.addDataSource(BusinessObjectFactory.createNativeDataSource(name, adapter, null, alias));
        Database db = BusinessObjectFactory.createDatabase(name);
        server.addDatabase(db);
        NativeCollection c = BusinessObjectFactory.createNativeCollection("books", db, server.getDataSource(name));
        // The sample gives a root element book with children title and author, which are the names
        // node() looks for.
        c.setSampleDocument(new ByteArrayInputStream("<book><title/><author/></book>".getBytes("UTF-8")));
        db.addCollection(c);
        // Returns the collection as read back from its database, not c itself.
        return (NativeCollection) server.getDatabase(name).getCollection("books");
    }

    /** The node of the collection (as read now) below its root element with this name. */
    private static NativeNodeData node(NativeCollection c, String name) throws Exception {
        // The first entry of the node structure is taken as the root element, and the structure is
        // read on each call, so a collection fetched again after an index change shows the new
        // state.
        NodeData root = (NodeData) c.getNodeDataStructure().get(0);
        for (Object n : root.getNodeChildren()) {
            if (((NodeData) n).getLocalName().equals(name)) {
                return (NativeNodeData) n;
            }
        }
        throw new AssertionError("no node " + name);
    }

    @Test
    public void wordListIsSavedListedAndReadBack() throws Exception {
        addWordList("stop");
        assertTrue(Arrays.asList(server.getWordListIds()).contains("stop"));
        WordList read = server.getWordList("stop");
        assertTrue(read.isInclusive());
        assertEquals(3, read.getMinimumWordLength());
        assertFalse(read.isCaseSensitive());
        assertArrayEquals(new String[] {"a", "the"}, read.getWords());
        assertEquals(",;", read.getDelimiters());
        assertTrue(read.isSpaceDelimiter());
        // An unknown id throws BusinessObjectException rather than returning null.
        fails(() -> server.getWordList("none"));
    }

    @Test
    public void nodeIndexesAreCreatedReportedAndDropped() throws Exception {
        NativeCollection c = addCollection("indexed");
        addWordList("names");
        // The index calls go through a DataManager with its own logon on the same port, separate
        // from the server field.
        DataManager dm = new DataManager("127.0.0.1", port, -1);
        dm.logon(ADMIN, ADMIN_PASSWORD);
        // Nodes are identified to the index calls by their number, passed as a string.
        String title = String.valueOf(node(c, "title").getNumber());
        String author = String.valueOf(node(c, "author").getNumber());
        assertFalse(node(c, "title").isIndexed());

        // After this call the title node reports itself indexed with type "Canonical", and the
        // word index on author reports type "Word" and the list id "names".
        dm.createDataIndex(c, title, true);
        dm.createWordIndex(c, author, "names");
        NativeCollection read = (NativeCollection) server.getDatabase("indexed").getCollection("books");
        assertTrue(node(read, "title").isIndexed());
        assertEquals("Canonical", node(read, "title").getIndexType());
        assertEquals("Word", node(read, "author").getIndexType());
        assertEquals("names", node(read, "author").getWordListId());

        // Dropping the index makes the node report not indexed and type "None".
        dm.deleteIndex(c, title);
        read = (NativeCollection) server.getDatabase("indexed").getCollection("books");
        assertFalse(node(read, "title").isIndexed());
        assertEquals("None", node(read, "title").getIndexType());
        // A word index that names a list never saved is refused.
        fails(() -> dm.createWordIndex(c, author, "missing"));
        dm.disconnect();
    }

    @Test
    public void fullTextIndexIsCreatedReadAndDropped() throws Exception {
        NativeCollection c = addCollection("texts");
        // Both names must be among the languages the server reports, one spelled with a capital
        // letter and one without.
        assertTrue(server.getFullTextLanguages().containsAll(Arrays.asList("English", "french")));
        // The arguments are the language, the stemming flag and the minimum word length; update
        // stores them, and the assertions below read them back.
        c.setFullTextInfo("English", Boolean.TRUE, 3);
        c.update();
        // The second collection is also called "books", but in database "papers". Its french
        // setting must not replace the English one on "texts", which shows the setting is kept per
        // database.
        NativeCollection namesake = addCollection("papers");
        namesake.setFullTextInfo("french", Boolean.FALSE, 5);
        namesake.update();
        assertEquals("french", server.getDatabase("papers").getCollection("books").refreshFullTextInfo().getLanguage());

        Collection read = server.getDatabase("texts").getCollection("books");
        // refreshFullTextInfo reads the settings from the server and returns them as FullTextData.
        FullTextData info = read.refreshFullTextInfo();
        assertTrue(read.isFullTextEnabled());
        assertEquals("English", info.getLanguage());
        assertEquals(Boolean.TRUE, info.hasStemming());
        assertEquals(3, info.getMinWordLength().intValue());

        read.disableFullTextIndex();
        read.update();
        // The collection is fetched again, so isEnabled reports the stored state after the disable
        // was saved.
        assertFalse(server.getDatabase("texts").getCollection("books").refreshFullTextInfo().isEnabled());

        read.setFullTextInfo("Klingon", Boolean.FALSE, 2);
        // An unknown language is not refused by setFullTextInfo; the error comes from update.
        fails(read::update);
    }
}
