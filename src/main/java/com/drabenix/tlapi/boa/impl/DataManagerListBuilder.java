/*
 * Turns query result sets into typed lists of proxy or implementation objects bound to a
 * DataManager, and maps Integer list keys to the names of the queries that produce those lists.
 * Each build method has DataObjectFactory parse the ResultSet into a descriptor, logs it under the
 * source URL in most cases, then walks the descriptor's entries and wraps them in objects that
 * share the same DataManager. The element class for each result list is resolved by name on first
 * use and cached in a static field. All members are static, so callers never create an instance.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.dataobjects.Coll;
import com.drabenix.tlapi.boa.dataobjects.Collections;
import com.drabenix.tlapi.boa.dataobjects.Datasources;
import com.drabenix.tlapi.boa.dataobjects.Ds;
import com.drabenix.tlapi.boa.dataobjects.Group;
import com.drabenix.tlapi.boa.dataobjects.Groups;
import com.drabenix.tlapi.boa.dataobjects.Item;
import com.drabenix.tlapi.boa.dataobjects.Items;
import com.drabenix.tlapi.boa.dataobjects.Lock;
import com.drabenix.tlapi.boa.dataobjects.Locks;
import com.drabenix.tlapi.boa.dataobjects.Pathalias;
import com.drabenix.tlapi.boa.dataobjects.Pathaliases;
import com.drabenix.tlapi.boa.dataobjects.Session;
import com.drabenix.tlapi.boa.dataobjects.Sessions;
import com.drabenix.tlapi.boa.dataobjects.TransactionDescriptor;
import com.drabenix.tlapi.boa.dataobjects.Transactions;
import com.drabenix.tlapi.boa.dataobjects.User;
import com.drabenix.tlapi.boa.dataobjects.Users;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.util.TypedArrayList;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

final class DataManagerListBuilder
    implements DataManagerConstants
{

    /**
     * Raw map from Integer keys to query name strings. It is filled once in the static initializer
     * and afterwards only read through getListQuery.
     */
    private static final Map QUERY_MAP;

    static final String getListQuery(Integer key)
    {
        // Returns null for a key with no entry. Lookup uses Integer equality, so any Integer of
        // the same value finds the entry; key 3, for example, yields list-databases.
        return (String)QUERY_MAP.get(key);
    }

    static final TypedArrayList buildUserList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Users uList = DataObjectFactory.createUsersDescriptor(rs);
        // The descriptor is logged under rsUrl before any proxies are built from it.
        dm.logDataObject(rsUrl, uList);
        User users[] = uList.getUser();
        // On the first call the User interface is resolved and cached in userClass, and later
        // calls reuse it. The list is created with that class as its element type.
        TypedArrayList retVal = new TypedArrayList(userClass == null ? ((userClass = classForName("com.drabenix.tlapi.boa.User"))) : userClass);
        for(int i = 0; i < users.length; i++)
        {
            String uid = users[i].getId();
            // Only the id is taken from each descriptor entry; the rest of the User record is not
            // attached to the proxy.
            UserProxy u = new UserProxy(uid);
            u.setDataManager(dm);
            retVal.add(u);
        }

        return retVal;
    }

    static final TypedArrayList buildLockList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Locks lList = DataObjectFactory.createLocksDescriptor(rs);
        dm.logDataObject(rsUrl, lList);
        Lock locks[] = lList.getLock();
        TypedArrayList retVal = new TypedArrayList(documentClass == null ? ((documentClass = classForName("com.drabenix.tlapi.boa.Document"))) : documentClass);
        for(int i = 0; i < locks.length; i++)
        {
            Lock lockObj = locks[i];
            // The URI needs at least four slash-separated segments, or nextToken throws
            // NoSuchElementException. StringTokenizer drops empty tokens, so /x/db1/c1/d1 gives x
            // (skipped), then db1, c1 and d1.
            String url = lockObj.getDocumentUri().getContent();
            StringTokenizer tokenizer = new StringTokenizer(url, "/");
            // skip the leading path segment; then database, collection, document
            tokenizer.nextToken();
            // Every lock gets its own DatabaseProxy and CollectionProxy, so locks in the same
            // collection do not share parent objects.
            DatabaseProxy db = new DatabaseProxy(tokenizer.nextToken());
            db.setDataManager(dm);
            CollectionProxy coll = new NativeCollectionProxy(tokenizer.nextToken(), db, null);
            coll.setDataManager(dm);
            DocumentProxy doc = new DocumentProxy(tokenizer.nextToken(), coll, false, "unspecified");
            // The whole Lock descriptor is attached to the document proxy, not just the URI it was
            // parsed from.
            doc.setLockObject(lockObj);
            doc.setDataManager(dm);
            retVal.add(doc);
        }

        return retVal;
    }

    static final TypedArrayList buildGroupList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Groups gList = DataObjectFactory.createGroupsDescriptor(rs);
        dm.logDataObject(rsUrl, gList);
        Group groups[] = gList.getGroup();
        TypedArrayList retVal = new TypedArrayList(groupClass == null ? ((groupClass = classForName("com.drabenix.tlapi.boa.Group"))) : groupClass);
        for(int i = 0; i < groups.length; i++)
        {
            String gid = groups[i].getId();
            GroupProxy g = new GroupProxy(gid);
            g.setDataManager(dm);
            retVal.add(g);
        }

        return retVal;
    }

    static final TypedArrayList buildSessionList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Sessions sList = DataObjectFactory.createSessionsDescriptor(rs);
        dm.logDataObject(rsUrl, sList);
        Session sessions[] = sList.getSession();
        TypedArrayList retVal = new TypedArrayList(sessionClass == null ? ((sessionClass = classForName("com.drabenix.tlapi.boa.Session"))) : sessionClass);
        for(int i = 0; i < sessions.length; i++)
        {
            String sid = sessions[i].getId();
            // Unlike the id-only proxies, a session gets its content text when it is built and its
            // full descriptor right after.
            SessionImpl s = new SessionImpl(sid, dm, sessions[i].getContent());
            s.setDataObject(sessions[i]);
            retVal.add(s);
        }

        return retVal;
    }

    static final TypedArrayList buildPathAliasList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Pathaliases paList = DataObjectFactory.createPathaliases(rs);
        dm.logDataObject(rsUrl, paList);
        Pathalias pathaliases[] = paList.getPathalias();
        TypedArrayList retVal = new TypedArrayList(pathAliasClass == null ? ((pathAliasClass = classForName("com.drabenix.tlapi.boa.PathAlias"))) : pathAliasClass);
        for(int i = 0; i < pathaliases.length; i++)
        {
            String paid = pathaliases[i].getId();
            PathAliasProxy pa = new PathAliasProxy(paid);
            pa.setDataManager(dm);
            retVal.add(pa);
        }

        return retVal;
    }

    static final TypedArrayList buildAdapterList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        // Adapters arrive as generic Items, the same descriptor type that buildDatabaseList reads.
        Items aList = DataObjectFactory.createItems(rs);
        dm.logDataObject(rsUrl, aList);
        Item adapters[] = aList.getItem();
        TypedArrayList retVal = new TypedArrayList(adapterClass == null ? ((adapterClass = classForName("com.drabenix.tlapi.boa.Adapter"))) : adapterClass);
        for(int i = 0; i < adapters.length; i++)
        {
            String said = adapters[i].getId();
            AdapterProxy ap = new AdapterProxy(said);
            ap.setDataManager(dm);
            retVal.add(ap);
        }

        return retVal;
    }

    static final TypedArrayList buildDataSourceList(ResultSet rs, Adapter parent, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Datasources dsList = DataObjectFactory.createDatasources(rs);
        dm.logDataObject(rsUrl, dsList);
        Ds dsArray[] = dsList.getDs();
        TypedArrayList retVal = new TypedArrayList(dataSourceClass == null ? ((dataSourceClass = classForName("com.drabenix.tlapi.boa.DataSource"))) : dataSourceClass);
        String parentID = "";
        boolean addAll = false;
        // A null parent turns off filtering, so every entry is returned. Otherwise an entry is
        // kept only if its adapter name equals parent.getId() exactly.
        if(parent == null)
            addAll = true;
        else
            parentID = parent.getId();
        for(int i = 0; i < dsArray.length; i++)
        {
            String dsn = dsArray[i].getId();
            if(addAll || dsArray[i].getAdapter().equals(parentID))
            {
                // A new AdapterProxy is made for each entry, even when several data sources name
                // the same adapter.
                AdapterProxy pAdapter = new AdapterProxy(dsArray[i].getAdapter());
                pAdapter.setDataManager(dm);
                DataSourceProxy ds = null;
                // The SQL flag is checked before the adapter name. An entry with isSQL true and
                // adapter Native becomes an SQLDataSourceProxy, a non-SQL entry whose adapter is
                // native in any letter case becomes a NativeDataSourceProxy, and any other entry
                // becomes a MiscDataSourceProxy.
                if(dsArray[i].getIsSQL())
                    ds = new SQLDataSourceProxy(dsn, pAdapter);
                else if(dsArray[i].getAdapter().equalsIgnoreCase("Native"))
                    ds = new NativeDataSourceProxy(dsn, pAdapter);
                else
                    ds = new MiscDataSourceProxy(dsn, pAdapter);
                ds.setDataManager(dm);
                retVal.add(ds);
            }
        }

        return retVal;
    }

    static final TypedArrayList buildTransactionList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Transactions tList = DataObjectFactory.createTransactions(rs);
        dm.logDataObject(rsUrl, tList);
        TransactionDescriptor transactions[] = tList.getTransactionDescriptor();
        TypedArrayList retVal = new TypedArrayList(transactionClass == null ? ((transactionClass = classForName("com.drabenix.tlapi.boa.Transaction"))) : transactionClass);
        for(int i = 0; i < transactions.length; i++)
        {
            // Transactions are keyed by xid rather than by an id attribute, and they keep their
            // full descriptor.
            String xid = transactions[i].getXid();
            TransactionImpl t = new TransactionImpl(xid, dm);
            t.setDataObject(transactions[i]);
            retVal.add(t);
        }

        return retVal;
    }

    static final TypedArrayList buildDatabaseList(ResultSet rs, DataManager dm, String rsUrl)
        throws BusinessObjectException
    {
        Items dList = DataObjectFactory.createItems(rs);
        dm.logDataObject(rsUrl, dList);
        Item databases[] = dList.getItem();
        TypedArrayList retVal = new TypedArrayList(databaseClass == null ? ((databaseClass = classForName("com.drabenix.tlapi.boa.Database"))) : databaseClass);
        for(int i = 0; i < databases.length; i++)
        {
            String did = databases[i].getId();
            // The database named admin is left out of the list. The comparison is case-sensitive,
            // so an entry named Admin would be kept.
            if(did.equals("admin"))
                continue;
            DatabaseProxy d = new DatabaseProxy(did);
            d.setDataManager(dm);
            retVal.add(d);
        }

        return retVal;
    }

    static final TypedArrayList buildCollectionListByDatabase(ResultSet rs, DataManager dm, String dbID)
        throws BusinessObjectException
    {
        // This method takes no rsUrl, so the collections descriptor is never passed to
        // logDataObject.
        Collections cDescriptor = DataObjectFactory.createCollections(rs);
        Coll clist[] = cDescriptor.getColl();
        TypedArrayList retVal = new TypedArrayList(collectionClass == null ? ((collectionClass = classForName("com.drabenix.tlapi.boa.Collection"))) : collectionClass);
        // Caches one DataSourceProxy per data source name for this call, so collections in the
        // same data source share one instance. Three collections on ds1 and one on ds2, for
        // example, create two proxies.
        HashMap ds = new HashMap();
        // A single parent database proxy is shared by every collection in the result.
        DatabaseProxy parentDB = new DatabaseProxy(dbID);
        parentDB.setDataManager(dm);
        for(int i = 0; i < clist.length; i++)
        {
            String aid = clist[i].getId();
            String dsn = clist[i].getDatasource();
            // The test is on dbID, not on the entry, so when dbID is admin every entry is skipped
            // and the returned list is empty.
            if(dbID.equals("admin"))
                continue;
            DataSourceProxy cDS = (DataSourceProxy)ds.get(dsn);
            if(cDS == null)
            {
                // Built with a null adapter, because the collection entry supplies only the data
                // source name.
                cDS = new DataSourceProxy(dsn, null);
                cDS.setDataManager(dm);
                ds.put(dsn, cDS);
            }
            CollectionProxy collection = null;
            // The entry's isSQL flag chooses between the SQL and native collection proxies.
            if(clist[i].getIsSQL())
                collection = new SQLCollectionProxy(aid, parentDB, null);
            else
                collection = new NativeCollectionProxy(aid, parentDB, null);
            collection.setDescription(clist[i].getDescription());
            collection.setDataSource(cDS);
            collection.setDataManager(dm);
            retVal.add(collection);
        }

        return retVal;
    }

    static final TypedArrayList buildCollectionListByDatasource(ResultSet rs, DataManager dm, String pid)
        throws BusinessObjectException
    {
        Collections cDescriptor = DataObjectFactory.createCollections(rs);
        Coll clist[] = cDescriptor.getColl();
        TypedArrayList retVal = new TypedArrayList(collectionClass == null ? ((collectionClass = classForName("com.drabenix.tlapi.boa.Collection"))) : collectionClass);
        // Caches one DatabaseProxy per parent database name for this call, so collections in the
        // same database share one instance.
        HashMap db = new HashMap();
        DataSourceProxy parentDS = new DataSourceProxy(pid, null);
        parentDS.setDataManager(dm);
        for(int i = 0; i < clist.length; i++)
        {
            String aid = clist[i].getId();
            String dbn = clist[i].getParentDatabase();
            // Here the skip works per entry: collections whose parent database is admin are
            // dropped and all the others are kept.
            if(dbn.equals("admin"))
                continue;
            DatabaseProxy cDB = (DatabaseProxy)db.get(dbn);
            if(cDB == null)
            {
                cDB = new DatabaseProxy(dbn);
                cDB.setDataManager(dm);
                db.put(dbn, cDB);
            }
            CollectionProxy collection = null;
            if(clist[i].getIsSQL())
                collection = new SQLCollectionProxy(aid, cDB, null);
            else
                collection = new NativeCollectionProxy(aid, cDB, null);
            collection.setDescription(clist[i].getDescription());
            // Every collection points at the one parent data source proxy built from pid.
            collection.setDataSource(parentDS);
            collection.setDataManager(dm);
            retVal.add(collection);
        }

        return retVal;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * as its cause. This lets the builders' inline class lookups work without handling a checked
     * exception.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(cnfe);
        }
    }

    /**
     * Caches of list element classes, each null until the first builder call that needs it.
     * collectionClass is shared by both collection builders.
     */
    static Class userClass;
    static Class documentClass;
    static Class groupClass;
    static Class sessionClass;
    static Class pathAliasClass;
    static Class adapterClass;
    static Class dataSourceClass;
    static Class transactionClass;
    static Class databaseClass;
    static Class collectionClass;

    static 
    {
        // Runs when the class is initialised, so the map is full before getListQuery can first be
        // called.
        QUERY_MAP = new HashMap();
        QUERY_MAP.put(new Integer(10), "list-active-sessions");
        QUERY_MAP.put(new Integer(9), "list-locks");
        QUERY_MAP.put(new Integer(1), "list-users");
        QUERY_MAP.put(new Integer(2), "list-groups");
        QUERY_MAP.put(new Integer(15), "list-users-in-group");
        QUERY_MAP.put(new Integer(11), "list-transactions");
        QUERY_MAP.put(new Integer(13), "list-path-aliases");
        QUERY_MAP.put(new Integer(3), "list-databases");
        QUERY_MAP.put(new Integer(6), "list-collections-by-database");
        QUERY_MAP.put(new Integer(16), "list-collections-by-datasource");
        QUERY_MAP.put(new Integer(4), "list-adapters");
        QUERY_MAP.put(new Integer(8), "list-documents");
        QUERY_MAP.put(new Integer(5), "list-data-sources");
    }
}
