/*
 * Creates business objects through static methods. Each method hands the id, and any parent
 * objects, to the matching proxy class in the impl package. Most methods only delegate. The server
 * factory also builds the DataManager that carries the host, port and listen port. The document
 * factory turns a whitespace boolean into the string flag the proxy takes. Java functions and word
 * lists are built with constructors rather than proxy factory methods.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AdapterProxy;
import com.drabenix.tlapi.boa.impl.DataManager;
import com.drabenix.tlapi.boa.impl.DataObjectFactory;
import com.drabenix.tlapi.boa.impl.DatabaseProxy;
import com.drabenix.tlapi.boa.impl.DocumentProxy;
import com.drabenix.tlapi.boa.impl.GroupProxy;
import com.drabenix.tlapi.boa.impl.JavaFunctionProxy;
import com.drabenix.tlapi.boa.impl.MiscDataSourceProxy;
import com.drabenix.tlapi.boa.impl.NativeCollectionProxy;
import com.drabenix.tlapi.boa.impl.NativeDataSourceProxy;
import com.drabenix.tlapi.boa.impl.PathAliasProxy;
import com.drabenix.tlapi.boa.impl.SQLCollectionProxy;
import com.drabenix.tlapi.boa.impl.SQLDataSourceProxy;
import com.drabenix.tlapi.boa.impl.ServerProxy;
import com.drabenix.tlapi.boa.impl.UserProxy;
import com.drabenix.tlapi.boa.impl.WordListImpl;

import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * A BusinessObjectFactory is responsible for creating objects that implement
 * the requested BusinessObject interface, for example, users, groups, servers,
 * and databases.
 */
public final class BusinessObjectFactory {
    public static User createUser(final String id) throws BusinessObjectException {
        return UserProxy.createUser(id);
    }

    public static Group createGroup(final String id) throws BusinessObjectException {
        return GroupProxy.createGroup(id);
    }

    /**
     * Builds the DataManager from the connection settings first, because ServerProxy.createServer
     * takes it as an argument. It then sets the same manager on the returned server. The cast to
     * ServerProxy is needed to reach setDataManager, and it throws ClassCastException if the proxy
     * returns another type.
     */
    public static Server createServer(final String id,
        final String hostName,
        final int port,
        final int listenPort) throws BusinessObjectException {
        ServerProxy server;
        DataManager dataMgr;

        dataMgr = new DataManager(hostName, port, listenPort);
        server = (ServerProxy)ServerProxy.createServer(id, dataMgr);
        server.setDataManager(dataMgr);
        return (server);
    }

    /**
     * Overload without a listen port: it passes -1 as the listen port to the four-argument form
     * above.
     */
    public static Server createServer(final String id,
        final String hostName,
        final int port) throws BusinessObjectException {
        return (createServer(id, hostName, port, -1));
    }

    public static Database createDatabase(final String id) throws BusinessObjectException {
        return DatabaseProxy.createDatabase(id);
    }

    /**
     * Both collection factories take a parent database and a parent data source and pass them to
     * the proxy together with the id.
     */
    public static NativeCollection createNativeCollection(final String id,
        final Database dbParent,
        final DataSource dataSourceParent) throws BusinessObjectException {
        return NativeCollectionProxy.createNativeCollection(id, dbParent, dataSourceParent);
    }

    public static SQLCollection createSQLCollection(final String id,
        final Database dbParent,
        final DataSource dataSourceParent) throws BusinessObjectException {
        return SQLCollectionProxy.createSQLCollection(id, dbParent, dataSourceParent);
    }

    /**
     * Takes three parents, an adapter, a log and a path alias, and passes all of them to the proxy
     * with the id.
     */
    public static NativeDataSource createNativeDataSource(final String id,
        final Adapter adapterParent,
        final Log logParent,
        final PathAlias pathAliasParent) throws BusinessObjectException {
        return NativeDataSourceProxy.createNativeDataSource(id,
            adapterParent,
            logParent,
            pathAliasParent);
    }

    public static SQLDataSource createSQLDataSource(final String id,
        final Adapter adapterParent) throws BusinessObjectException {
        return SQLDataSourceProxy.createSQLDataSource(id, adapterParent);
    }

    /**
     * The property map goes to the proxy as given. The return type is the general DataSource
     * rather than MiscDataSource.
     */
    public static DataSource createMiscDataSource(final String id,
        final Adapter adapterParent,
        final Map properties)
                                           throws BusinessObjectException {
        return MiscDataSourceProxy.createMiscDataSource(id, adapterParent, properties);
    }

    /**
     * Maps the boolean to a whitespace flag: true gives "preserve" and false gives "strip". The
     * two-argument overload below passes a third value, "unspecified", which this method never
     * produces.
     */
    public static Document createDocument(final String id,
        final Collection collectionParent,
        final boolean fbinary,
        final boolean preserveWhiteSpace) {
        String wsFlag;

        if (preserveWhiteSpace) {
            wsFlag = "preserve";
        } else {
            wsFlag = "strip";
        }

        return DocumentProxy.createDocument(id, collectionParent, fbinary, wsFlag);
    }

    /**
     * Creates a non-binary document (binary flag false) with whitespace handling left
     * "unspecified". Like the four-argument form, it declares no checked exception.
     */
    public static Document createDocument(final String id, final Collection collectionParent) {
        return DocumentProxy.createDocument(id,
            collectionParent,
            false,
            "unspecified");
    }

    public static Adapter createAdapter(final String id) throws BusinessObjectException {
        return AdapterProxy.createAdapter(id);
    }

    public static PathAlias createPathAlias(final String id) throws BusinessObjectException {
        return PathAliasProxy.createPathAlias(id);
    }

    public static WordList createWordList(final String id) throws BusinessObjectException {
        // Built directly rather than through a proxy; the constructor attaches the data object and
        // names it, so the caller never sees a word list without one.
        final WordListImpl wl = new WordListImpl(id);
        return wl;
    }

    /**
     * Constructs the proxy directly from the id and the server. A ParserConfigurationException
     * from that constructor is wrapped as the cause of a BusinessObjectException, so callers deal
     * with only that type.
     */
    public static JavaFunction createJavaFunction(final java.lang.String JFId,
        final Server serverBO) throws BusinessObjectException {
        JavaFunctionProxy newJF;
        try {
            newJF = new JavaFunctionProxy(JFId, serverBO);
        } catch (ParserConfigurationException e) {
            throw new BusinessObjectException(e);
        }

        return newJF;
    }
}
