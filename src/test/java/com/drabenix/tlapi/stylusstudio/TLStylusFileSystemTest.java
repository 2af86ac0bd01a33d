/*
 * Runs the file-system plug-in against a server started once for the whole class, seeded with
 * database pubs, collection books and document a.xml. Each test gets a new TLStylusFileSystem
 * connected with the same bind string, and it is disconnected again afterwards. Other files are
 * reached through TLStylusFile objects built from full tig URLs. The server lives for the whole
 * class, so what one test writes stays visible to the others. That is why each test writes under
 * its own document or collection names, and why lookups go by name and never by position.
 */
package com.drabenix.tlapi.stylusstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.bootstrap.startup.TigerLogic;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.exln.stylus.io.StylusFile;
import com.exln.stylus.io.StylusFileSystem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plug-in as the IDE uses it, against the stand-in server: database pubs, collection books, document a.xml. */
public class TLStylusFileSystemTest
{
    /**
     * Set once in startServer; every test and every tig URL builds on these values.
     */
    private static int port;
    private static String bind;
    /**
     * A new instance for each test, connected in connect and disconnected in disconnect.
     */
    private StylusFileSystem fs;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The returned port is used both for the seeding connection and in the bind string.
        port = TigerLogic.listen(0);
        // Written as user:password@host:port; the same string is passed to connectServer and forms
        // the authority of every tig URL that file builds.
        bind = "admin:admin@127.0.0.1:" + port;
        Connection c = DataSourceFactory.getDataSource("xql:rdtaxql://127.0.0.1:" + port, null).getConnection("admin", "admin");
        // A single update creates the database, the collection inside it and the document, in that
        // order. The collection call names pubs, so the database must already exist when it runs.
        c.createStatement().executeUpdate("tig:create-database('pubs'), tig:create-collection('root', 'books', 'pubs', (), ()),"
            + " tig:insert-document('tig:///pubs/books/a.xml', <a>x</a>)");
        // The seeding session is logged off and closed, so the tests see the data only through the
        // plug-in.
        c.logoff();
        c.close();
    }

    @AfterClass
    public static void stopServer()
    {
        TigerLogic.shutdown();
    }

    @Before
    public void connect() throws Exception
    {
        // Built by class name through its no-argument constructor and used only as a
        // StylusFileSystem, so the test fails if that constructor is missing.
        fs = (StylusFileSystem) Class.forName("com.drabenix.tlapi.stylusstudio.TLStylusFileSystem").getDeclaredConstructor().newInstance();
        assertTrue(fs.connectServer(bind));
    }

    @After
    public void disconnect()
    {
        fs.disconnectServer();
    }

    private static StylusFile file(String path)
    {
        return new TLStylusFile("tig://" + bind + "/" + path);
    }

    /**
     * Reads the whole document and decodes it as UTF-8; the stream is closed even when the read
     * fails.
     */
    private static String read(StylusFile f) throws Exception
    {
        try (InputStream in = f.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the text to a temporary file, removed when the JVM exits, to serve as the source path
     * for copyFromFile.
     */
    private static File local(String text) throws Exception
    {
        File f = File.createTempFile("stylus", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Keeps the listing's order, so indexOf on the result is also the index into the array.
     */
    private static List<String> names(StylusFile[] files)
    {
        List<String> names = new ArrayList<>();
        for (StylusFile f : files)
            names.add(f.getName());
        return names;
    }

    @Test
    public void connectAndDisconnect()
    {
        // The server name reported back is the bind string exactly as it was given.
        assertEquals(bind, fs.getServerName());
        // disconnect runs once more after this test, and its result is not checked there.
        assertTrue(fs.disconnectServer());
        try
        {
            // A wrong password ends in a SecurityException instead of a false return, so fail() is
            // reached only if the connect goes through.
            new TLStylusFileSystem().connectServer("admin:wrong@127.0.0.1:" + port);
            fail();
        }
        catch (SecurityException expected) {}
        try
        {
            // no password: the colon before the port is not taken for the password's
            new TLStylusFileSystem().connectServer("admin@127.0.0.1:" + port);
            fail();
        }
        catch (SecurityException expected) {}
    }

    @Test
    public void browse()
    {
        StylusFile[] roots = fs.listRoots();
        // The server holds only the pubs database; tests create collections and documents, never
        // databases.
        assertEquals(List.of("pubs"), names(roots));
        assertTrue(roots[0].isDirectory());
        // A database root is writable.
        assertFalse(roots[0].isReadOnly());
        // a refused connect in between leaves browsing to this connection
        try
        {
            new TLStylusFileSystem().connectServer("admin:wrong@127.0.0.1:" + port);
            fail();
        }
        catch (SecurityException expected) {}
        StylusFile[] collections = roots[0].listFiles();
        // Other tests may already have added collections such as made or renamed, so books is
        // looked up by name.
        StylusFile books = collections[names(collections).indexOf("books")];
        assertTrue(books.isDirectory());
        StylusFile[] documents = books.listFiles();
        StylusFile a = documents[names(documents).indexOf("a.xml")];
        assertFalse(a.isDirectory());
        // A document lists as an empty array, not null.
        assertEquals(0, a.listFiles().length);
    }

    @Test
    public void read() throws Exception
    {
        StylusFile a = file("pubs/books/a.xml");
        assertEquals("<a>x</a>", read(a));
        // Eight bytes: "<a>x</a>" has eight ASCII characters.
        assertEquals(8, a.length());
        File copy = File.createTempFile("stylus", ".xml");
        copy.deleteOnExit();
        // The copy is made through a local path string and must match the text read through the
        // stream.
        a.copyToFile(copy.getPath());
        assertEquals("<a>x</a>", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        long modified = a.getModifiedTime();
        // The modification time is in milliseconds since the epoch, so it must be positive and no
        // later than now.
        assertTrue(modified > 0 && modified <= System.currentTimeMillis());
        assertFalse(a.isReadOnly());
    }

    @Test
    public void save() throws Exception
    {
        // The first pass creates stream.xml and upload.xml, and the second overwrites them. Each
        // read-back then checks that the new content replaced the old.
        for (int pass = 1; pass <= 2; pass++)
        {
            try (OutputStream out = file("pubs/books/stream.xml").getOutputStream())
            {
                out.write(("<s>" + pass + "</s>").getBytes(StandardCharsets.UTF_8));
            }
            assertEquals("<s>" + pass + "</s>", read(file("pubs/books/stream.xml")));
            file("pubs/books/upload.xml").copyFromFile(local("<u>" + pass + "</u>").getPath());
            assertEquals("<u>" + pass + "</u>", read(file("pubs/books/upload.xml")));
        }
    }

    @Test
    public void existsIsDirectoryIsPathValidAndUrls()
    {
        assertTrue(fs.exists("/pubs/books/a.xml"));
        assertTrue(fs.exists("tig:///pubs/books/a.xml"));
        assertTrue(fs.exists(fs.getURLForPathName("pubs/books/a.xml")));
        assertTrue(fs.exists("pubs"));
        assertTrue(fs.exists("/pubs/books"));
        // A trailing slash is accepted on a collection path.
        assertTrue(fs.isDirectory("/pubs/books/"));
        assertTrue(fs.isDirectory(fs.getURLForPathName("pubs/books")));
        assertFalse(fs.isDirectory("/pubs/books/a.xml"));
        assertTrue(fs.isPathValid("/pubs/books/a.xml"));
        assertTrue(fs.isPathValid(fs.getURLForPathName("pubs/books/a.xml")));
        // A path that goes below a document is invalid.
        assertFalse(fs.isPathValid("/pubs/books/a.xml/b"));
        assertEquals("tig://" + bind + "/pubs/books/a.xml", fs.getURLForPathName("pubs/books/a.xml"));
    }

    @Test
    public void mkdir()
    {
        // mkdir under a database creates a collection; the second call on the same path returns
        // false instead of throwing.
        assertTrue(fs.mkdir("/pubs/made"));
        assertTrue(names(file("pubs/").listFiles()).contains("made"));
        assertFalse(fs.mkdir("/pubs/made"));
    }

    @Test
    public void renameCollection() throws Exception
    {
        assertTrue(fs.mkdir("/pubs/old"));
        file("pubs/old/d.xml").copyFromFile(local("<d>x</d>").getPath());
        // Renaming onto an existing collection is refused with false, and old stays in place for
        // the next rename.
        assertFalse(fs.renameTo("/pubs/old", "/pubs/books"));
        assertTrue(fs.renameTo("/pubs/old", "/pubs/renamed"));
        assertFalse(fs.exists("/pubs/old"));
        // The document moves together with its collection.
        assertEquals("<d>x</d>", read(file("pubs/renamed/d.xml")));
    }

    @Test
    public void moveDocument() throws Exception
    {
        file("pubs/books/m.xml").copyFromFile(local("<m>x</m>").getPath());
        // A move onto an existing document is refused.
        assertFalse(fs.renameTo("/pubs/books/m.xml", "/pubs/books/a.xml"));
        // Full URLs are accepted for both the source and the target.
        assertTrue(fs.renameTo(fs.getURLForPathName("pubs/books/m.xml"), fs.getURLForPathName("pubs/books/moved.xml")));
        assertFalse(fs.exists("/pubs/books/m.xml"));
        assertEquals("<m>x</m>", read(file("pubs/books/moved.xml")));
    }
}
