/*
 * Exercises databases, native collections and their documents through the business-object API,
 * checking each stored value by reading it back. The helpers build the objects: collection() pairs
 * a native collection with a native data source named after its database and a path alias "data",
 * and document() attaches content as a UTF-8 stream. add() saves a collection and returns the copy
 * fetched from the server, and context() builds the option map that the bulk addDocuments,
 * updateDocuments, getDocuments and deleteDocuments calls read. Documents are read back in three
 * ways: as streams, through an output sequence that the test completes before reading its bytes,
 * or through SAX handlers. The validation test also goes through DataManager, which logs on and
 * off on its own.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.DataManager;
import com.drabenix.xml.io.OutputSequenceSerializer;

/** Databases, native collections and their XML and binary documents, through Server, Database, Collection, Document. */
public class AdminDocumentsTest extends ServerTestBase {

    /**
     * Encodes the text as UTF-8, so the server parses the document from those bytes.
     */
    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the database with no description and saves it.
     */
    private Database database(String id) throws Exception {
        Database db = BusinessObjectFactory.createDatabase(id);
        server.addDatabase(db);
        return db;
    }

    /** Adds c to db and reads it back. */
    private Collection add(Database db, NativeCollection c) throws Exception {
        // Returns the copy fetched from the server, so the tests check what was stored rather than
        // the local object.
        db.addCollection(c);
        return server.getDatabase(db.getId()).getCollection(c.getId());
    }

    /** A native collection on a data source named as its database. */
    private static NativeCollection collection(Database db, String id) throws Exception {
        // The data source and path alias are built in memory only and are not saved here; the data
        // source id is the database id.
        return BusinessObjectFactory.createNativeCollection(id, db, BusinessObjectFactory.createNativeDataSource(db.getId(),
            BusinessObjectFactory.createAdapter("Native"), null, BusinessObjectFactory.createPathAlias("data")));
    }

    private static Document document(String id, Collection c, boolean binary, String content) throws Exception {
        // The fourth argument is true here; the whitespace test passes false and gets
        // whitespace-only text dropped.
        Document d = BusinessObjectFactory.createDocument(id, c, binary, true);
        d.setDataStream(in(content));
        return d;
    }

    /**
     * Passes only if addDocument throws BusinessObjectException; a stored document fails the test.
     */
    private static void expectFailure(Document d, Collection c) throws Exception {
        try {
            c.addDocument(d);
            fail(d.getId() + " is stored");
        } catch (BusinessObjectException expected) {
        }
    }

    /**
     * Renders the report's data array, for example "[d0, d1]" for two added ids or "[null]" for
     * one failed entry.
     */
    private static String data(DataReport report) {
        return Arrays.toString(report.getData());
    }

    /** The context the bulk calls read. */
    private static HashMap context(boolean update, boolean binary, boolean pipe) {
        // Every key is set on each call, so the bulk calls differ only in the update, binary and
        // pipe flags.
        HashMap context = new HashMap();
        context.put(Collection.FIELD_USE_FILENAME, Boolean.TRUE);
        context.put(Collection.FIELD_PIPE_ONLY, pipe);
        context.put("isBinary", binary);
        context.put("isUpdate", update);
        context.put("implicitValidation", Boolean.FALSE);
        // Validation and stopOnError are off and whitespace is kept; with these options, the
        // duplicate add below returns a report rather than throwing.
        context.put("version", 0);
        context.put("stopOnError", Boolean.FALSE);
        context.put("whitespace", Boolean.TRUE);
        return context;
    }

    @Test
    public void databaseIsCreatedReadListedRenamedAndDeleted() throws Exception {
        Database db = BusinessObjectFactory.createDatabase("library");
        db.setDescription("Books");
        server.addDatabase(db);
        assertEquals("Books", server.getDatabase("library").getDescription());
        assertTrue(server.getAllDatabases().toString().contains("library"));
        Collection c = add(db, collection(db, "books"));
        c.addDocument(document("a.xml", c, false, "<a/>"));
        Database read = server.getDatabase("library");
        // setNewId renames the database on update. The collection and its document move with it,
        // and the old id is no longer listed.
        read.setNewId("stacks");
        read.setDescription("All books");
        read.update();
        assertFalse(server.getAllDatabases().toString().contains("library"));
        assertEquals("All books", server.getDatabase("stacks").getDescription());
        assertTrue(server.getDatabase("stacks").getCollection("books").containsDocument("a.xml"));
        server.getDatabase("stacks").delete();
        assertFalse(server.getAllDatabases().toString().contains("stacks"));
        // The try covers both getDatabase and getDescription, so either one may raise the failure.
        try {
            server.getDatabase("stacks").getDescription();
            fail("a deleted database is read");
        } catch (BusinessObjectException expected) {
        }
    }

    @Test
    public void permissionsByGroupAndDiagramStateAreKept() throws Exception {
        Database db = database("rights");
        Collection c = add(db, collection(db, "books"));
        Properties granted = new Properties();
        granted.setProperty("Read_Database", "true");
        granted.setProperty("Delete_Database", "false");
        // Permissions are given as string-valued properties for each group, and the database and
        // the collection keep separate sets.
        db.updatePermissionsByGroup("readers", granted);
        Properties read = server.getDatabase("rights").getPermissionsByGroup("readers");
        assertEquals("true/false", read.getProperty("Read_Database") + "/" + read.getProperty("Delete_Database"));
        granted = new Properties();
        granted.setProperty("Read_Document", "true");
        c.updatePermissionsByGroup("readers", granted);
        assertEquals("true", c.getPermissionsByGroup("readers").getProperty("Read_Document"));
        read = db.getCollection("books").getPermissionsByGroup("readers");
        // Read_Collection was never set on the collection yet reads "false", so a permission that
        // was not set comes back as false.
        assertEquals("true/false", read.getProperty("Read_Document") + "/" + read.getProperty("Read_Collection"));
        // The diagram state is set twice and only the second value is written into the sequence.
        db.setDiagramState(ADMIN, "<diagram>1</diagram>");
        db.setDiagramState(ADMIN, "<diagram>2</diagram>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer sequence = new OutputSequenceSerializer(out, "UTF-8");
        db.getDiagramState(ADMIN, sequence);
        sequence.setComplete();
        assertEquals("<diagram>2</diagram>", out.toString("UTF-8"));
    }

    @Test
    public void collectionsAreListedUpdatedAndDeleted() throws Exception {
        Database db = database("shelf");
        NativeCollection made = collection(db, "books");
        made.setDescription("all books");
        // Description and compression are set before the add, so the stored copy can be checked
        // against them.
        made.setCompressionEnabled(true);
        Collection c = add(db, made);
        // The data source id is "shelf" because collection() names the source after its database.
        assertEquals("all books shelf true", c.getDescription() + " " + c.getDataSource().getId() + " "
            + ((NativeCollection) c).isCompressionEnabled());
        List all = db.getAllCollections();
        assertEquals("[books]", all.toString());
        // Listing from the data source side gives the same single collection, which refers back to
        // that source.
        List byDataSource = ((Collection) all.get(0)).getDataSource().getAllCollections();
        assertEquals("[books]", byDataSource.toString());
        assertEquals("shelf", ((Collection) byDataSource.get(0)).getDataSource().getId());

        c.addDocument(document("a.xml", c, false, "<a/>"));
        // Renaming on update keeps both the new description and the stored document with the
        // collection.
        c.setNewId("novels");
        c.setDescription("renamed");
        c.update();
        Collection renamed = db.getCollection("novels");
        assertEquals("renamed", renamed.getDescription());
        assertTrue(renamed.containsDocument("a.xml"));
        assertEquals("[novels]", db.getAllCollections().toString());
        renamed.delete();
        assertEquals("[]", db.getAllCollections().toString());
    }

    /** "number kind {namespace}name type" per node, children indented. */
    private static String structure(List nodes, String indent) {
        // Recursive. Each node becomes one line, and its children follow one space deeper; a null
        // or empty list gives "". For example, a book element with an id attribute gives "1
        // element {}book anyType\n 2 attribute {}id string\n".
        String out = "";
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            NodeData n = (NodeData) nodes.get(i);
            out += indent + n.getNumber() + " " + n.getNodeType() + " {" + n.getNamespaceURI() + "}" + n.getLocalName() + " "
                + n.getSchemaType() + "\n" + structure(n.getNodeChildren(), indent + " ");
        }
        return out;
    }

    @Test
    public void nodeDefinitionsComeFromASampleDocumentASchemaOrADTD() throws Exception {
        Database db = database("typed");
        NativeCollection sample = collection(db, "sample");
        // From the sample, the two author elements merge into one definition holding name and
        // born. Nodes are numbered in the order first seen, and leaves get type string.
        sample.setSampleDocument(in("<book id='1'><author><name/></author><author><name/><born/></author></book>"));
        Collection c = add(db, sample);
        assertEquals("1 element {}book anyType\n 2 attribute {}id string\n 3 element {}author anyType\n"
            + "  4 element {}name string\n  5 element {}born string\n", structure(c.getNodeDataStructure(), ""));

        // The schema is stored as a document in the sample collection and is then referenced by
        // its tig URI from a new collection, with book as the root element in namespace urn:b.
        c.addDocument(document("book.xsd", c, false, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:b='urn:b' "
            + "targetNamespace='urn:b' elementFormDefault='qualified'><xs:element name='book' type='b:Book'/>"
            + "<xs:complexType name='Book'><xs:sequence><xs:element name='title' type='xs:string'/></xs:sequence>"
            + "<xs:attribute name='id' type='xs:int'/></xs:complexType></xs:schema>"));
        NativeCollection schema = collection(db, "schema");
        schema.setSchemaURI("tig:///typed/sample/book.xsd", new String[] {"book"}, new String[] {"urn:b"});
        // The types come from the schema: element book has the named type Book, title is string,
        // and the attribute id is int with no namespace.
        assertEquals("1 element {urn:b}book Book\n 2 element {urn:b}title string\n 3 attribute {}id int\n",
            structure(add(db, schema).getNodeDataStructure(), ""));

        // The DTD is stored as a binary document. The enumerated attribute kind maps to NMTOKEN,
        // text-only elements map to string, and memo maps to anyType.
        c.addDocument(document("memo.dtd", c, true, "<!ELEMENT memo (to+, body)><!ELEMENT to (#PCDATA)>"
            + "<!ATTLIST to kind (a|b) 'a'><!ELEMENT body (#PCDATA)>"));
        NativeCollection dtd = collection(db, "dtd");
        dtd.setDtdURI("tig:///typed/sample/memo.dtd");
        assertEquals("1 element {}memo anyType\n 2 element {}to string\n  3 attribute {}kind NMTOKEN\n"
            + " 4 element {}body string\n", structure(add(db, dtd).getNodeDataStructure(), ""));
    }

    @Test
    public void validatingDocumentsCheckDocumentsWhenAskedOrEnabled() throws Exception {
        Database db = database("checked");
        Collection c = add(db, collection(db, "memos"));
        c.addDocument(document("memo.xsd", c, false, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element "
            + "name='memo'><xs:complexType><xs:sequence><xs:element name='to'/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:schema>"));
        // DataManager opens its own connection to the test server's port and must log on before it
        // is used.
        DataManager manager = new DataManager("127.0.0.1", port, -1);
        manager.logon(ADMIN, ADMIN_PASSWORD);
        // Registers memo.xsd as the collection's schema. A document is checked when it asks for
        // implicit validation or when validation is enabled on the collection.
        manager.addValidatingDocument(c, "schema", "tig:///checked/memos/memo.xsd");
        Document valid = document("ok", c, false, "<memo><to/></memo>");
        valid.setImplicitValidation(true);
        c.addDocument(valid);
        // The memo lacks its required to element, so with implicit validation it is refused.
        Document invalid = document("bad", c, false, "<memo/>");
        invalid.setImplicitValidation(true);
        expectFailure(invalid, c);
        // Without implicit validation, and while validation is not enabled, the invalid memo is
        // stored.
        c.addDocument(document("unchecked", c, false, "<memo/>"));
        manager.setValidationEnabled(c, true);
        expectFailure(document("refused", c, false, "<memo/>"), c);
        manager.setValidationEnabled(c, false);
        c.addDocument(document("accepted", c, false, "<memo/>"));
        // Neither "bad" nor "refused" is listed, so the rejected adds stored nothing.
        assertEquals("[accepted, memo.xsd, ok, unchecked]", c.getAllDocuments().toString());
        // The dynamic proxy answers every method with the schema URI, so loadValidatingDocument
        // gets that URI whichever getter it calls.
        ValidatingDocument schema = (ValidatingDocument) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ValidatingDocument.class}, (proxy, method, args) -> "tig:///checked/memos/memo.xsd");
        assertTrue(text(manager.loadValidatingDocument(schema)).startsWith("<xs:schema"));
        manager.logoff();
    }

    @Test
    public void documentsAreAddedReadCountedChangedAndDeleted() throws Exception {
        Database db = database("docs");
        Collection c = add(db, collection(db, "books"));
        c.addDocument(document("a.xml", c, false, "<book n='1'>A</book>"));
        // An empty id is filled in by the add; the test then reads the new id from the same
        // object, so the call sets it on the document passed in.
        Document generated = document("", c, false, "<book n='2'>B</book>");
        c.addDocument(generated);
        c.addDocument(document("b.bin", c, true, "not XML"));
        assertEquals(3, c.getDocumentCount());
        assertTrue(c.containsDocument("b.bin"));
        assertFalse(c.containsDocument("none"));
        assertEquals("[a.xml, b.bin, " + generated.getId() + "]", c.getAllDocuments().toString());
        // Stored XML is written back out again: the single-quoted attribute returns with double
        // quotes.
        assertEquals("<book n=\"1\">A</book>", text(c.getDocument("a.xml", false).getInputStream()));
        assertEquals("not XML", text(c.getDocument("b.bin", true).getInputStream()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer sequence = new OutputSequenceSerializer(out, "UTF-8");
        c.getDocument(generated.getId(), sequence, false);
        sequence.setComplete();
        assertEquals("<book n=\"2\">B</book>", out.toString("UTF-8"));
        StringBuilder seen = new StringBuilder();
        // The handler appends the local name and the n attribute for each element, so one pass
        // over a.xml adds "book1".
        DefaultHandler handler = new DefaultHandler() {
            public void startElement(String uri, String local, String name, Attributes attributes) {
                seen.append(local).append(attributes.getValue("n"));
            }
        };
        c.getDocument("a.xml", handler, false);
        assertEquals("book1", seen.toString());
        Document fetched = c.getDocument("a.xml", false);
        assertFalse(fetched.isEmpty());
        // Applying the handler to a fetched document runs it a second time, which gives
        // "book1book1".
        fetched.applyContentHandler(handler);
        assertEquals("book1book1", seen.toString());
        out.reset();
        sequence = new OutputSequenceSerializer(out, "UTF-8");
        c.getDocument("a.xml", false).applyOutputSequence(sequence);
        sequence.setComplete();
        assertEquals("<book n=\"1\">A</book>", out.toString("UTF-8"));

        // Updates replace the content in place; b.bin stays binary and is returned verbatim even
        // though its new content looks like XML.
        Document a = c.getDocument("a.xml", false);
        a.setDataStream(in("<book n='3'>C</book>"));
        a.update();
        Document b = c.getDocument("b.bin", true);
        b.setDataStream(in("<still binary/>"));
        b.update();
        assertEquals("<book n=\"3\">C</book>", text(c.getDocument("a.xml", false).getInputStream()));
        assertEquals("<still binary/>", text(c.getDocument("b.bin", true).getInputStream()));

        a.delete();
        // Deleting a.xml leaves b.bin and the generated document, and deleteAllDocuments then
        // empties the collection.
        assertEquals(2, c.getDocumentCount());
        c.deleteAllDocuments();
        assertEquals(0, c.getDocumentCount());

        // whitespace not preserved
        Document ws = BusinessObjectFactory.createDocument("ws.xml", c, false, false);
        // Whitespace-only text between elements is dropped while k is kept, and the empty c
        // element is written with a start and an end tag.
        ws.setDataStream(in("<a> <b>k</b>\n  <c/> </a>"));
        c.addDocument(ws);
        assertEquals("<a><b>k</b><c></c></a>", text(c.getDocument("ws.xml", false).getInputStream()));
        // set on a listed document before it is loaded
        Document listed = (Document) c.getAllDocuments().get(0);
        listed.setWhitespaceSpec("strip");
        listed.setDataStream(in("<a> <b/> </a>"));
        listed.update();
        assertEquals("<a><b></b></a>", text(c.getDocument("ws.xml", false).getInputStream()));
    }

    @Test
    public void lockedDocumentsAreListedUntilUnlocked() throws Exception {
        Database db = database("locks");
        Collection c = add(db, collection(db, "books"));
        c.addDocument(document("a.xml", c, false, "<a/>"));
        c.addDocument(document("b.xml", c, false, "<b/>"));
        // The locks list starts empty in this test.
        assertEquals("[]", server.getLocks().toString());
        Document a = c.getDocument("a.xml", false);
        // After lock, the document is listed with ADMIN as owner and a lock time, and unlock
        // empties the list again.
        a.lock();
        List locks = server.getLocks();
        assertEquals("[a.xml]", locks.toString());
        Document listed = (Document) locks.get(0);
        assertEquals("true " + ADMIN, listed.isLocked() + " " + listed.getLockOwner());
        assertTrue(listed.getLockTime() != null);
        a.unlock();
        assertEquals("[]", server.getLocks().toString());
    }

    @Test
    public void documentsAreAddedReadAndDeletedInBulk() throws Exception {
        Database db = database("bulk");
        Collection c = add(db, collection(db, "books"));
        // A bulk add returns the stored ids in input order.
        assertEquals("[d0, d1]", data(c.addDocuments(new Document[] {document("d0", c, false, "<d n='0'/>"),
            document("d1", c, false, "<d n='1'/>")}, context(false, false, false))));
        // Adding d0 a second time gives a null entry in the data and exactly one error index,
        // instead of an exception.
        DataReport report = c.addDocuments(new Document[] {document("d0", c, false, "<d/>")}, context(false, false, false));
        assertEquals("[null]", data(report));
        assertEquals(1, report.getErrorReport().getErrorIndices().length);
        // The context with the update flag set replaces d1's content.
        c.updateDocuments(new Document[] {document("d1", c, false, "<d n='new'/>")}, context(true, false, false));
        assertEquals("[b]", data(c.addDocuments(new Document[] {document("b", c, true, "binary")}, context(false, true, false))));

        // Returns one slot for each requested id, in request order, with null for the missing
        // "none".
        Object[] read = c.getDocuments(new String[] {"d0", "none", "d1", "b"}, context(false, false, false)).getData();
        assertEquals("<d n=\"0\"></d>", text(((Document) read[0]).getInputStream()));
        assertNull(read[1]);
        assertEquals("<d n=\"new\"></d>", text(((Document) read[2]).getInputStream()));
        assertEquals("binary", text(((Document) read[3]).getInputStream()));
        // In pipe mode the streams entry gives one piped output per requested id, in the same
        // order. Each document is then read from its matching piped input on this thread, which
        // works only while a document fits in the pipe's default 1024-byte buffer.
        HashMap pipe = context(false, false, true);
        PipedInputStream first = new PipedInputStream();
        PipedInputStream second = new PipedInputStream();
        pipe.put("streams", new PipedOutputStream[] {new PipedOutputStream(first), new PipedOutputStream(second)});
        c.getDocuments(new String[] {"d0", "d1"}, pipe);
        assertEquals("<d n=\"0\"></d>", text(first));
        assertEquals("<d n=\"new\"></d>", text(second));

        // Returns true for the deleted d0 and false for "none"; getDocument does not throw for the
        // missing id.
        assertEquals("[true, false]", data(c.deleteDocuments(new Document[] {c.getDocument("d0", false),
            c.getDocument("none", false)}, context(false, false, false))));
        assertEquals("[b, d1]", c.getAllDocuments().toString());
    }
}
