/*
 * Builds server data objects such as user, group, datasource and collection descriptors by
 * unmarshalling XML with Castor, either from the first row of a query ResultSet or from a default
 * XML template on the classpath. The public no-argument creators pass a null ResultSet to their
 * overloads, which then read a template through getDocumentStream and unmarshalFromInputStream.
 * The overloads given a ResultSet go through unmarshalFromResultSet, which streams the row as SAX
 * events into a Castor handler. Target classes are looked up by name through classForName and kept
 * in static fields that every method shares. Failures surface as BusinessObjectException wrapping
 * UnmarshalFailureException, except an empty result, which some creators pass on as
 * ResultNotReturnedException.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnmarshalFailureException;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.tlapi.boa.dataobjects.CallFunction;
import com.drabenix.tlapi.boa.dataobjects.Collections;
import com.drabenix.tlapi.boa.dataobjects.Datasources;
import com.drabenix.tlapi.boa.dataobjects.Groups;
import com.drabenix.tlapi.boa.dataobjects.Items;
import com.drabenix.tlapi.boa.dataobjects.Locks;
import com.drabenix.tlapi.boa.dataobjects.Pathaliases;
import com.drabenix.tlapi.boa.dataobjects.PrimaryKeys;
import com.drabenix.tlapi.boa.dataobjects.Sessions;
import com.drabenix.tlapi.boa.dataobjects.Transactions;
import com.drabenix.tlapi.boa.dataobjects.Users;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.util.config.dataobject.ConfigurationSettings;

import java.io.IOException;
import java.io.InputStream;

import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * All members are static, so the only state is the set of class-level Class caches at the end of
 * the file.
 */
public final class DataObjectFactory {
   /**
    * Same folder that getDocumentStream prepends to each template name; the leading slash makes
    * Class.getResourceAsStream resolve it from the classpath root rather than relative to this
    * package.
    */
   private static final String TEMPLATE_PACKAGE = "/com/drabenix/tlapi/boa/impl/templates/";
   /**
    * Template file names for each default descriptor; the creators pass identical literal strings
    * straight to getDocumentStream, so renaming a file means keeping both places in step.
    */
   private static final String ADAPTER = "adapter.xml";
   private static final String NATIVE_COLLECTION = "native_collection.xml";
   private static final String SQL_COLLECTION = "sql_collection.xml";
   private static final String DATABASE = "database.xml";
   private static final String NATIVE_DATASOURCE = "native_datasource.xml";
   private static final String SQL_DATASOURCE = "sql_datasource.xml";
   private static final String GROUP = "group.xml";
   private static final String USER = "user.xml";
   private static final String PATH_ALIAS = "pathalias.xml";
   private static final String WORD_LIST = "wordlist.xml";

   /**
    * Returns a new UserDescriptor filled from the user.xml template, parsed again on each call.
    * Every failure, including a BusinessObjectException already raised below, comes out as a new
    * BusinessObjectException wrapping UnmarshalFailureException.
    */
   public static UserDescriptor createUserDescriptor() throws BusinessObjectException {
      try {
         return createUserDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * With a ResultSet, the first row is unmarshalled, and an empty result throws
    * ResultNotReturnedException to the caller; with null, the template is used instead. Example:
    * createUserDescriptor() passes null, so "/com/drabenix/tlapi/boa/impl/templates/user.xml" is
    * parsed into a UserDescriptor.
    */
   static UserDescriptor createUserDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null ? (UserDescriptor)unmarshalFromResultSet(userDescriptorClass != null?userDescriptorClass:(userDescriptorClass = classForName("com.drabenix.server.dataobjects.UserDescriptor")), resultSet):(UserDescriptor)unmarshalFromInputStream(userDescriptorClass != null?userDescriptorClass:(userDescriptorClass = classForName("com.drabenix.server.dataobjects.UserDescriptor")), getDocumentStream("user.xml"));
   }

   /**
    * Has no template fallback: a null ResultSet fails on next() inside unmarshalFromResultSet and
    * comes back as BusinessObjectException. Native and SQL datasources share the
    * DatasourceDescriptor class; only their default templates differ.
    */
   static DatasourceDescriptor createDatasourceDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return (DatasourceDescriptor)unmarshalFromResultSet(datasourceDescriptorClass != null?datasourceDescriptorClass:(datasourceDescriptorClass = classForName("com.drabenix.server.dataobjects.DatasourceDescriptor")), resultSet);
   }

   /**
    * Yields the same DatasourceDescriptor class as the SQL variant; the two differ only in which
    * XML file seeds the fields.
    */
   public static DatasourceDescriptor createNativeDatasourceDescriptor() throws BusinessObjectException {
      try {
         return createNativeDatasourceDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * SQL counterpart that reads sql_datasource.xml, with exceptions wrapped the same way as in the
    * other public creators.
    */
   public static DatasourceDescriptor createSQLDatasourceDescriptor() throws BusinessObjectException {
      try {
         return createSQLDatasourceDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Private and called in this class only with null, so in practice the template branch runs; the
    * ResultSet branch mirrors createDatasourceDescriptor.
    */
   private static DatasourceDescriptor createSQLDatasourceDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(DatasourceDescriptor)unmarshalFromResultSet(datasourceDescriptorClass != null?datasourceDescriptorClass:(datasourceDescriptorClass = classForName("com.drabenix.server.dataobjects.DatasourceDescriptor")), resultSet):(DatasourceDescriptor)unmarshalFromInputStream(datasourceDescriptorClass != null?datasourceDescriptorClass:(datasourceDescriptorClass = classForName("com.drabenix.server.dataobjects.DatasourceDescriptor")), getDocumentStream("sql_datasource.xml"));
   }

   /**
    * Same shape as the SQL variant but seeded from native_datasource.xml; both share the
    * datasourceDescriptorClass cache.
    */
   private static DatasourceDescriptor createNativeDatasourceDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(DatasourceDescriptor)unmarshalFromResultSet(datasourceDescriptorClass != null?datasourceDescriptorClass:(datasourceDescriptorClass = classForName("com.drabenix.server.dataobjects.DatasourceDescriptor")), resultSet):(DatasourceDescriptor)unmarshalFromInputStream(datasourceDescriptorClass != null?datasourceDescriptorClass:(datasourceDescriptorClass = classForName("com.drabenix.server.dataobjects.DatasourceDescriptor")), getDocumentStream("native_datasource.xml"));
   }

   /**
    * Default group built from group.xml, with errors wrapped like the other public creators.
    */
   public static GroupDescriptor createGroupDescriptor() throws BusinessObjectException {
      try {
         return createGroupDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Example: with null, the stream of templates/group.xml goes to unmarshalFromInputStream; with
    * a ResultSet, the first row is unmarshalled strictly, because GroupDescriptor is not the
    * collection class, so an element in the row with no mapping fails the call.
    */
   static GroupDescriptor createGroupDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(GroupDescriptor)unmarshalFromResultSet(groupDescriptorClass != null?groupDescriptorClass:(groupDescriptorClass = classForName("com.drabenix.server.dataobjects.GroupDescriptor")), resultSet):(GroupDescriptor)unmarshalFromInputStream(groupDescriptorClass != null?groupDescriptorClass:(groupDescriptorClass = classForName("com.drabenix.server.dataobjects.GroupDescriptor")), getDocumentStream("group.xml"));
   }

   /**
    * Reads a collection from the first row. For this class alone, unmarshalFromResultSet turns on
    * ignoreExtraElements, so unmapped elements in the row are skipped instead of failing.
    */
   static CollectionDescriptor createCollectionDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return (CollectionDescriptor)unmarshalFromResultSet(collectionDescriptorClass != null?collectionDescriptorClass:(collectionDescriptorClass = classForName("com.drabenix.server.dataobjects.CollectionDescriptor")), resultSet);
   }

   /**
    * Builds the native collection default from native_collection.xml; both collection defaults
    * produce the same CollectionDescriptor class.
    */
   public static CollectionDescriptor createNativeCollectionDescriptor() throws BusinessObjectException {
      try {
         return createNativeCollectionDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * SQL counterpart seeded from sql_collection.xml.
    */
   public static CollectionDescriptor createSQLCollectionDescriptor() throws BusinessObjectException {
      try {
         return createSQLCollectionDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Called here only with null from the public method, so the template branch is the one taken.
    */
   private static CollectionDescriptor createNativeCollectionDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(CollectionDescriptor)unmarshalFromResultSet(collectionDescriptorClass != null?collectionDescriptorClass:(collectionDescriptorClass = classForName("com.drabenix.server.dataobjects.CollectionDescriptor")), resultSet):(CollectionDescriptor)unmarshalFromInputStream(collectionDescriptorClass != null?collectionDescriptorClass:(collectionDescriptorClass = classForName("com.drabenix.server.dataobjects.CollectionDescriptor")), getDocumentStream("native_collection.xml"));
   }

   /**
    * Same as the native variant apart from the template file name.
    */
   private static CollectionDescriptor createSQLCollectionDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(CollectionDescriptor)unmarshalFromResultSet(collectionDescriptorClass != null?collectionDescriptorClass:(collectionDescriptorClass = classForName("com.drabenix.server.dataobjects.CollectionDescriptor")), resultSet):(CollectionDescriptor)unmarshalFromInputStream(collectionDescriptorClass != null?collectionDescriptorClass:(collectionDescriptorClass = classForName("com.drabenix.server.dataobjects.CollectionDescriptor")), getDocumentStream("sql_collection.xml"));
   }

   /**
    * Catches everything, so an empty result, which would otherwise be ResultNotReturnedException,
    * reaches callers as BusinessObjectException rather than as its own type.
    */
   static ConfigurationSettings createConfigurationSettings(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (ConfigurationSettings)unmarshalFromResultSet(configurationSettingsClass != null?configurationSettingsClass:(configurationSettingsClass = classForName("com.drabenix.util.config.dataobject.ConfigurationSettings")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Default database descriptor from database.xml.
    */
   public static DatabaseDescriptor createDatabaseDescriptor() throws BusinessObjectException {
      try {
         return createDatabaseDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * A null ResultSet selects the template; otherwise the first row is read and an empty result
    * propagates as ResultNotReturnedException.
    */
   static DatabaseDescriptor createDatabaseDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(DatabaseDescriptor)unmarshalFromResultSet(databaseDescriptorClass != null?databaseDescriptorClass:(databaseDescriptorClass = classForName("com.drabenix.server.dataobjects.DatabaseDescriptor")), resultSet):(DatabaseDescriptor)unmarshalFromInputStream(databaseDescriptorClass != null?databaseDescriptorClass:(databaseDescriptorClass = classForName("com.drabenix.server.dataobjects.DatabaseDescriptor")), getDocumentStream("database.xml"));
   }

   /**
    * Default adapter descriptor from adapter.xml.
    */
   public static AdapterDescriptor createAdapterDescriptor() throws BusinessObjectException {
      try {
         return createAdapterDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Same null-or-row choice as the other descriptor overloads, seeded from adapter.xml when no
    * ResultSet is given.
    */
   static AdapterDescriptor createAdapterDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(AdapterDescriptor)unmarshalFromResultSet(adapterDescriptorClass != null?adapterDescriptorClass:(adapterDescriptorClass = classForName("com.drabenix.server.dataobjects.AdapterDescriptor")), resultSet):(AdapterDescriptor)unmarshalFromInputStream(adapterDescriptorClass != null?adapterDescriptorClass:(adapterDescriptorClass = classForName("com.drabenix.server.dataobjects.AdapterDescriptor")), getDocumentStream("adapter.xml"));
   }

   /**
    * Result-only: there is no Sessions template, and any failure, including no row, is wrapped as
    * BusinessObjectException.
    */
   static Sessions createSessionsDescriptor(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Sessions)unmarshalFromResultSet(sessionsClass != null?sessionsClass:(sessionsClass = classForName("com.drabenix.tlapi.boa.dataobjects.Sessions")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Default path alias from pathalias.xml.
    */
   public static PathaliasDescriptor createPathaliasDescriptor() throws BusinessObjectException {
      try {
         return createPathaliasDescriptor((ResultSet)null);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Row or template, as in the other descriptor overloads.
    */
   static PathaliasDescriptor createPathaliasDescriptor(ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      return resultSet != null?(PathaliasDescriptor)unmarshalFromResultSet(pathaliasDescriptorClass != null?pathaliasDescriptorClass:(pathaliasDescriptorClass = classForName("com.drabenix.server.dataobjects.PathaliasDescriptor")), resultSet):(PathaliasDescriptor)unmarshalFromInputStream(pathaliasDescriptorClass != null?pathaliasDescriptorClass:(pathaliasDescriptorClass = classForName("com.drabenix.server.dataobjects.PathaliasDescriptor")), getDocumentStream("pathalias.xml"));
   }

   /**
    * Builds the Pathaliases container from the first row; an empty result is wrapped rather than
    * passed on.
    */
   static Pathaliases createPathaliases(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Pathaliases)unmarshalFromResultSet(pathaliasesClass != null?pathaliasesClass:(pathaliasesClass = classForName("com.drabenix.tlapi.boa.dataobjects.Pathaliases")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only Users container; all failures wrapped.
    */
   static Users createUsersDescriptor(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Users)unmarshalFromResultSet(usersClass != null?usersClass:(usersClass = classForName("com.drabenix.tlapi.boa.dataobjects.Users")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only Groups container; all failures wrapped.
    */
   static Groups createGroupsDescriptor(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Groups)unmarshalFromResultSet(groupsClass != null?groupsClass:(groupsClass = classForName("com.drabenix.tlapi.boa.dataobjects.Groups")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Looks up the template through this class's own Class object. getResourceAsStream returns null
    * when the file is absent, and that null is handed on to unmarshalFromInputStream unchanged.
    */
   private static final InputStream getDocumentStream(String fileName) {
      return (dataObjectFactoryClass != null?dataObjectFactoryClass:(dataObjectFactoryClass = classForName("com.drabenix.tlapi.boa.impl.DataObjectFactory"))).getResourceAsStream("/com/drabenix/tlapi/boa/impl/templates/" + fileName);
   }

   /**
    * Result-only Items container; all failures wrapped.
    */
   static Items createItems(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Items)unmarshalFromResultSet(itemsClass != null?itemsClass:(itemsClass = classForName("com.drabenix.tlapi.boa.dataobjects.Items")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only Collections container, unmarshalled strictly because its class name differs from
    * CollectionDescriptor.
    */
   static Collections createCollections(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Collections)unmarshalFromResultSet(collectionsClass != null?collectionsClass:(collectionsClass = classForName("com.drabenix.tlapi.boa.dataobjects.Collections")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only Datasources container; all failures wrapped.
    */
   static Datasources createDatasources(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Datasources)unmarshalFromResultSet(datasourcesClass != null?datasourcesClass:(datasourcesClass = classForName("com.drabenix.tlapi.boa.dataobjects.Datasources")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Needs no try block because the overload already converts every exception.
    */
   public static WordIndex createWordList() throws BusinessObjectException {
      return createWordList((ResultSet)null);
   }

   /**
    * Unlike the other template-backed overloads, this one catches everything itself, so an empty
    * result reaches callers as BusinessObjectException, not ResultNotReturnedException.
    */
   static WordIndex createWordList(ResultSet resultSet) throws BusinessObjectException {
      try {
         return resultSet != null?(WordIndex)unmarshalFromResultSet(wordIndexClass != null?wordIndexClass:(wordIndexClass = classForName("com.drabenix.server.dataobjects.WordIndex")), resultSet):(WordIndex)unmarshalFromInputStream(wordIndexClass != null?wordIndexClass:(wordIndexClass = classForName("com.drabenix.server.dataobjects.WordIndex")), getDocumentStream("wordlist.xml"));
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only; there is no backup template.
    */
   static BackupDescriptor createBackupDescriptor(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (BackupDescriptor)unmarshalFromResultSet(backupDescriptorClass != null?backupDescriptorClass:(backupDescriptorClass = classForName("com.drabenix.server.dataobjects.BackupDescriptor")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only Locks container; all failures wrapped.
    */
   static Locks createLocksDescriptor(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Locks)unmarshalFromResultSet(locksClass != null?locksClass:(locksClass = classForName("com.drabenix.tlapi.boa.dataobjects.Locks")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only CallFunction object; all failures wrapped.
    */
   static CallFunction createSQLTableCallFunction(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (CallFunction)unmarshalFromResultSet(callFunctionClass != null?callFunctionClass:(callFunctionClass = classForName("com.drabenix.tlapi.boa.dataobjects.CallFunction")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only PrimaryKeys object; all failures wrapped.
    */
   static PrimaryKeys createSQLPrimaryKeys(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (PrimaryKeys)unmarshalFromResultSet(primaryKeysClass != null?primaryKeysClass:(primaryKeysClass = classForName("com.drabenix.tlapi.boa.dataobjects.PrimaryKeys")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Result-only Transactions object; all failures wrapped.
    */
   static Transactions createTransactions(ResultSet resultSet) throws BusinessObjectException {
      try {
         return (Transactions)unmarshalFromResultSet(transactionsClass != null?transactionsClass:(transactionsClass = classForName("com.drabenix.tlapi.boa.dataobjects.Transactions")), resultSet);
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Reads only the first row: next() is called once, and later rows are left unread. Each call
    * builds a new Unmarshaller and handler, so no parser state carries over between calls.
    */
   private static final Object unmarshalFromResultSet(Class unmarshalClass, ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
      try {
         if(resultSet.next()) {
            // Passing the target class's own loader lets Castor resolve the class and its mapped
            // field types through that loader.
            Unmarshaller unmarshaller = new Unmarshaller(unmarshalClass, unmarshalClass.getClassLoader());
            UnmarshalHandler unmarshalHandler = unmarshaller.createHandler();
            // only collection descriptors tolerate unknown elements
            if((collectionDescriptorClass != null?collectionDescriptorClass:(collectionDescriptorClass = classForName("com.drabenix.server.dataobjects.CollectionDescriptor"))).getName().equals(unmarshalClass.getName())) {
               // The check compares class names, not Class objects, so a CollectionDescriptor from
               // another loader with the same name also gets lenient handling.
               unmarshalHandler.setIgnoreExtraElements(true);
            } else {
               unmarshalHandler.setIgnoreExtraElements(false);
            }

            // Adapts Castor's handler to a SAX ContentHandler; the built object is complete only
            // after process returns.
            ContentHandler contentHandler = Unmarshaller.getContentHandler(unmarshalHandler);
            // The ResultSet pushes the current row as SAX events into the handler.
            resultSet.process(contentHandler);
            return unmarshalHandler.getObject();
         } else {
            throw new ResultNotReturnedException();
         }
      } catch (ResultNotReturnedException rnre) {
         throw rnre;
      } catch (Exception e) {
         // Any other failure, including the NullPointerException from a null resultSet, becomes
         // BusinessObjectException.
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      }
   }

   /**
    * Parses the whole stream in one static Castor call and closes it in finally whether parsing
    * succeeds or fails, so the caller hands over ownership of the stream.
    */
   private static final Object unmarshalFromInputStream(Class unmarshalClass, InputStream inputStream) throws BusinessObjectException {
      try {
         return Unmarshaller.unmarshal(unmarshalClass, new InputSource(inputStream));
      } catch (Exception e) {
         throw new BusinessObjectException(new UnmarshalFailureException(e));
      } finally {
         // Guards the close because getDocumentStream yields null for a missing template; close
         // errors are swallowed so they cannot replace the result or the original exception.
         if(inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException ignored) {
            }
         }
      }
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError and keeps the original as its cause.
    * As an Error, it passes through every catch (Exception) in this class, so a missing data
    * object class is not reported as BusinessObjectException.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }

   /**
    * Each field caches the Class for one target type; it starts null and is set on first use. The
    * fields are package-visible and unsynchronized, so concurrent first calls may each do the
    * lookup and assign the same Class.forName result.
    */
   static Class userDescriptorClass;
   static Class datasourceDescriptorClass;
   static Class groupDescriptorClass;
   /**
    * Also filled by unmarshalFromResultSet during its leniency check, even when another type is
    * being built.
    */
   static Class collectionDescriptorClass;
   static Class configurationSettingsClass;
   static Class databaseDescriptorClass;
   static Class adapterDescriptorClass;
   static Class sessionsClass;
   static Class pathaliasDescriptorClass;
   static Class pathaliasesClass;
   static Class usersClass;
   static Class groupsClass;
   /**
    * Holds this factory's own class, used only by getDocumentStream for resource lookup.
    */
   static Class dataObjectFactoryClass;
   static Class itemsClass;
   static Class collectionsClass;
   static Class datasourcesClass;
   static Class wordIndexClass;
   static Class backupDescriptorClass;
   static Class locksClass;
   static Class callFunctionClass;
   static Class primaryKeysClass;
   static Class transactionsClass;
}
