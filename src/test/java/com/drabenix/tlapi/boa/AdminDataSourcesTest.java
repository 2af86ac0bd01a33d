/*
 * Tests path aliases, adapters and the native, SQL and misc kinds of data source through Server
 * and Adapter. Each object is created with BusinessObjectFactory and then read back by id to
 * compare its stored fields. Data sources are saved through their adapter's addDataSource, not
 * through server. The SQL tests connect to a live database that the static fields locate. A native
 * data source needs a path alias that already exists, and collections are added through a Database
 * created in the same test. Each test ends by updating or deleting something and reading again to
 * confirm it.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Path aliases, adapters and data sources (native, SQL, misc) through the business-object API. The SQL data source
 * reads the MariaDB that .ci/mariadb-setup.sh prepares; system properties mariadb.host, mariadb.port,
 * mariadb.database, mariadb.user and mariadb.password point elsewhere.
 */
public class AdminDataSourcesTest extends ServerTestBase {
    /**
     * Read once when the class loads; each setting falls back to a local default when its property
     * is unset, for example port 3306 and database boatest.
     */
    private static final String HOST = System.getProperty("mariadb.host", "127.0.0.1");
    private static final String PORT = System.getProperty("mariadb.port", "3306");
    private static final String DATABASE = System.getProperty("mariadb.database", "boatest");
    private static final String USER = System.getProperty("mariadb.user", "boatest");
    private static final String PASSWORD = System.getProperty("mariadb.password", "boatest");

    /**
     * Creates the alias with the given path, saves it on the server and returns the local object.
     */
    private PathAlias addPathAlias(String id, String path) throws Exception {
        PathAlias alias = BusinessObjectFactory.createPathAlias(id);
        alias.setPath(path);
        server.addPathAlias(alias);
        return alias;
    }

    /** A MYSQL data source for the test database, added through the JDBC adapter. */
    private SQLDataSource addSQLDataSource(String id) throws Exception {
        // The adapters test shows the adapter list stays Native, JDBC, Generic after addAdapter,
        // so this call does not add a second JDBC adapter.
        Adapter jdbc = BusinessObjectFactory.createAdapter("JDBC");
        server.addAdapter(jdbc);
        SQLDataSource ds = BusinessObjectFactory.createSQLDataSource(id, jdbc);
        // All connection settings are set before the data source is saved; the port is passed as a
        // string.
        ds.setSQLType("MYSQL");
        ds.setHost(HOST);
        ds.setPort(PORT);
        ds.setDatabaseInstanceName(DATABASE);
        ds.setUserName(USER);
        ds.setPassword(PASSWORD);
        // The data source is saved through the adapter that owns it.
        jdbc.addDataSource(ds);
        return ds;
    }

    @Test
    public void pathAliasesAreCreatedReadListedUpdatedAndDeleted() throws Exception {
        addPathAlias("docs", "/var/data/docs");
        addPathAlias("logs", "/var/data/logs");
        // Two aliases are added so that the listing check covers more than one entry.
        assertEquals("/var/data/docs", server.getPathAlias("docs").getPath());
        assertTrue(ids(server.getAllPathAliases()).containsAll(Arrays.asList("docs", "logs")));

        PathAlias docs = server.getPathAlias("docs");
        docs.setPath("/srv/docs");
        // Only the path changes on update; it is confirmed by a fresh lookup rather than by
        // reading the local object.
        docs.update();
        assertEquals("/srv/docs", server.getPathAlias("docs").getPath());

        docs.delete();
        assertFalse(ids(server.getAllPathAliases()).contains("docs"));
        try {
            server.getPathAlias("docs").getPath();
            fail("a deleted path alias was read");
        } catch (BusinessObjectException expected) {
        }
    }

    @Test
    public void adaptersAreListedAndReadAndNeitherAddedNorDeleted() throws Exception {
        // The adapter list is fixed and ordered, and it matches before and after the add and
        // delete attempts below.
        assertEquals(Arrays.asList("Native", "JDBC", "Generic"), ids(server.getAllAdapters()));
        Adapter jdbc = server.getAdapter("JDBC");
        // The JDBC adapter reports the server-side class that backs its data objects.
        assertEquals("com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData", jdbc.getDataObjectClassName());
        assertFalse(server.getAdapter("Generic").isCollectionSupported());

        // Neither call throws. They are checked afterwards by the unchanged list and by the failed
        // read of "Files".
        server.addAdapter(BusinessObjectFactory.createAdapter("Files"));
        server.getAdapter("Native").delete();
        assertEquals(Arrays.asList("Native", "JDBC", "Generic"), ids(server.getAllAdapters()));
        try {
            server.getAdapter("Files").getDescription();
            fail("an adapter that the server lacks was read");
        } catch (BusinessObjectException expected) {
        }
    }

    @Test
    public void nativeDataSourceKeepsItsPathAliasAndIsUpdatedAndDeleted() throws Exception {
        PathAlias alias = addPathAlias("store", "/var/data/store");
        Adapter nativeAdapter = server.getAdapter("Native");
        // The alias passed in is the one just saved; the next test shows that an alias that was
        // never saved is refused.
        NativeDataSource ds = BusinessObjectFactory.createNativeDataSource("xmlstore", nativeAdapter, null, alias);
        ds.setDescription("documents");
        nativeAdapter.addDataSource(ds);
        // An SQL source is added as well, so the test can show that the native adapter lists only
        // its own sources.
        addSQLDataSource("orders");

        DataSource read = server.getDataSource("xmlstore");
        assertTrue(read instanceof NativeDataSource);
        assertEquals("store", ((NativeDataSource) read).getPathAlias().getId());
        assertEquals("documents", read.getDescription());
        assertTrue(ids(server.getAllDataSources()).containsAll(Arrays.asList("xmlstore", "orders")));
        assertFalse(ids(nativeAdapter.getAllDataSources()).contains("orders"));
        assertTrue(ids(nativeAdapter.getAllDataSources()).contains("xmlstore"));
        // A native collection is made in a new database on this source, to show that the data
        // source's getCollection finds collections created through a database; the database is
        // deleted again before the source is updated.
        server.addDatabase(BusinessObjectFactory.createDatabase("letters"));
        Database letters = server.getDatabase("letters");
        letters.addCollection(BusinessObjectFactory.createNativeCollection("sent", letters, read));
        assertEquals("sent", server.getDataSource("xmlstore").getCollection("sent").getId());
        letters.delete();

        read.setDescription("all documents");
        read.update();
        assertEquals("all documents", server.getDataSource("xmlstore").getDescription());
        // Once deleted, the source is gone from the list, and getDataSource itself must throw.
        read.delete();
        assertFalse(ids(server.getAllDataSources()).contains("xmlstore"));
        try {
            server.getDataSource("xmlstore");
            fail("a deleted data source was read");
        } catch (BusinessObjectException expected) {
        }
    }

    /**
     * The path alias is created but never saved on the server, so addDataSource must throw
     * BusinessObjectException.
     */
    @Test(expected = BusinessObjectException.class)
    public void nativeDataSourceNeedsAnExistingPathAlias() throws Exception {
        Adapter nativeAdapter = server.getAdapter("Native");
        nativeAdapter.addDataSource(BusinessObjectFactory.createNativeDataSource("lost", nativeAdapter, null,
            BusinessObjectFactory.createPathAlias("nowhere")));
    }

    @Test
    public void sqlDataSourceListsTheTablesAndColumnsOfItsDatabase() throws Exception {
        addSQLDataSource("sales");
        SQLDataSource ds = (SQLDataSource) server.getDataSource("sales");
        assertEquals("MYSQL", ds.getSQLType());
        // The three settings are joined into one string, so a mismatch in any of them shows all
        // three.
        assertEquals(HOST + ":" + PORT + "/" + DATABASE, ds.getHost() + ":" + ds.getPort() + "/" + ds.getDatabaseInstanceName());
        assertEquals(USER, ds.getUserName());

        List<String> tables = new ArrayList<>();
        SQLTable item = null;
        // getTables returns untyped objects. Each one is cast and recorded as "schema.name type",
        // and the table named item is kept for the column check.
        for (Object o : ds.getTables()) {
            SQLTable t = (SQLTable) o;
            tables.add(t.getTableSchemaName() + "." + t.getName() + " " + t.getType());
            item = t.getName().equals("item") ? t : item;
        }
        // The test database must hold exactly the table item and the view item_names, in this
        // order.
        assertEquals(Arrays.asList(DATABASE + ".item table", DATABASE + ".item_names view"), tables);
        List<String> columns = new ArrayList<>();
        for (Object o : item.getColumns()) {
            SQLColumn c = (SQLColumn) o;
            // Each column is recorded by name, with " pk" added for a primary key, which gives "id
            // pk" and "name".
            columns.add(c.getName() + (c.isPrimaryKey() ? " pk" : ""));
        }
        assertEquals(Arrays.asList("id pk", "name"), columns);

        // Only the pool size changes, and it is read back through a fresh lookup.
        ds.setMaximumConnectionPoolSize(4);
        ds.update();
        assertEquals(4, ((SQLDataSource) server.getDataSource("sales")).getMaximumConnectionPoolSize());
    }

    @Test
    public void sqlCollectionKeepsItsTableAndKeysAndIsListedByItsDataSource() throws Exception {
        SQLDataSource ds = addSQLDataSource("catalog");
        server.addDatabase(BusinessObjectFactory.createDatabase("shop"));
        Database shop = server.getDatabase("shop");
        // The collection maps the table item in schema DATABASE with key id; all three are set
        // before addCollection saves it.
        SQLCollection items = BusinessObjectFactory.createSQLCollection("items", shop, ds);
        items.setTableName("item");
        items.setTableSchemaName(DATABASE);
        items.setPrimaryKeys(new String[] {"id"});
        shop.addCollection(items);

        SQLCollection read = (SQLCollection) server.getDatabase("shop").getCollection("items");
        // Arrays.toString renders the key array as "[id]", so the expected text reads
        // "boatest.item [id]" with the default database.
        assertEquals(DATABASE + ".item [id]", read.getTableSchemaName() + "." + read.getTableName() + " "
            + Arrays.toString(read.getPrimaryKeys()));
        // The data source lists the collection that was created through the database, and the
        // listed collection refers back to that source.
        List<?> listed = server.getDataSource("catalog").getAllCollections();
        assertEquals(Collections.singletonList("items"), ids(listed));
        assertEquals("catalog", ((Collection) listed.get(0)).getDataSource().getId());
        assertEquals("items", server.getDataSource("catalog").getCollection("items").getId());

        // After the update the description has changed while the table, schema and keys are kept
        // as stored.
        read.setDescription("all items");
        read.update();
        SQLCollection updated = (SQLCollection) server.getDatabase("shop").getCollection("items");
        assertEquals("all items " + DATABASE + ".item [id]", updated.getDescription() + " " + updated.getTableSchemaName()
            + "." + updated.getTableName() + " " + Arrays.toString(updated.getPrimaryKeys()));
        updated.delete();
        // Deleting the collection leaves its data source with an empty collection list.
        assertTrue(server.getDataSource("catalog").getAllCollections().isEmpty());
    }

    @Test
    public void miscDataSourceIsSavedWithItsEntriesReadUpdatedAndDeleted() throws Exception {
        Adapter generic = server.getAdapter("Generic");
        // A misc source takes its settings as a map; here it holds one entry.
        DataSource ds = BusinessObjectFactory.createMiscDataSource("feed", generic,
            Collections.singletonMap("url", "http://127.0.0.1/feed?a=1&b=2"));
        generic.addDataSource(ds);

        DataSource read = server.getDataSource("feed");
        assertTrue(read instanceof MiscDataSource);
        // The Generic adapter lists only this source.
        assertEquals(Collections.singletonList("feed"), ids(generic.getAllDataSources()));
        read.setDescription("news");
        read.update();
        assertEquals("news", server.getDataSource("feed").getDescription());
        read.delete();
        assertFalse(ids(server.getAllDataSources()).contains("feed"));
    }
}
