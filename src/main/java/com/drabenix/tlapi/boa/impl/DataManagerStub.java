/*
 * Stands in for DataManager by building business objects from descriptor files in a test data
 * directory instead of contacting the connector. Each single-object loader opens a file named from
 * the id plus a type suffix through getDocumentStream, unmarshals the matching descriptor and
 * attaches it to an implementation object bound to the static data manager. When any step throws,
 * the loader prints the stack trace and returns null. List loads, saves and deletes print a call
 * line to standard output and then echo the argument, return null or do nothing.
 * setLiveDataManager should run before any load so the returned objects carry a manager.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.types.AccessLevel;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.BusinessObjectFactory;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * This extension of DataManager is used for testing purposes only.  It does not
 * access the connector, but instead loads objects from files in the test data
 * directory.
 */
public final class DataManagerStub extends DataManager 
{
	/**
	 * Shared by every instance and handed to each object the loaders build; it stays null until
	 * setLiveDataManager runs, and objects loaded before then get a null manager.
	 */
	private static DataManager m_dataManager;
	
	private static final File TESTDATA_DIRECTORY;
	
	static{
		// The TestDataDirectory system property overrides the built-in default path; it is read
		// once when the class loads, so setting the property later has no effect.
		String directoryName = System.getProperty("TestDataDirectory","w:\\connector\\testdata\\");
		TESTDATA_DIRECTORY = new File(directoryName);
	}
    /**
     * Creates a DataManagerStub.
     */
    public DataManagerStub() throws BusinessObjectException
    {
    }
    
    /**
     * Sets the data manager handed to the objects loaded by this stub.
     */
    public static void setLiveDataManager(DataManager liveDataManager)
    {
        // Static assignment, so the last call applies to all stubs at once.
        m_dataManager = liveDataManager;
    }
    
	
    /**
     * Only list id 8 builds documents; any other id yields an empty list typed to the container's
     * runtime class.
     */
    public final TypedArrayList loadList(int listId, AbstractProxy container)
    {
			System.out.println("DataManagerStub.loadList(int, AbstractProxy) called");
			
			// document list
			if (listId == 8){
				
				TypedArrayList documentList = new TypedArrayList(
	            				Document.class);          				
	          
				// getIds returns an empty array, so this loop adds nothing and the document list
				// comes back empty.
				String[] ids = getIds();
				    	
				for (int i =0; i < ids.length; i++ )
				{
					try
					{
						// The cast of the container to Collection sits inside the try, so a
						// container of another type makes each item print its trace and be skipped
						// rather than abort the whole list.
						Document document = BusinessObjectFactory.createDocument( 
								                 ids[i], (Collection) container, false ,true);
						// todo set isBinary.
						documentList.add(document);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				
				return documentList;
          
			}
			else{
				return new TypedArrayList(container.getClass());
			}
			
		}
		
    

    /**
     * Chooses the element type from listId and, for the ids it knows, creates one object per id
     * from getIds. Ids 7, 9, 11, 12 and 14 give empty lists typed to Adapter, and an id with no
     * branch leaves list null.
     */
    public final TypedArrayList loadList(int listId)
    {
			System.out.println("DataManagerStub.loadList(int) called");
			
			TypedArrayList list=null;
      
			// adapter list
			if (listId == 4){
				
				list = new TypedArrayList(Adapter.class);
	          
				// getIds returns an empty array, so this and every other per-id loop in this
				// method adds nothing and the list is returned empty.
				String[] ids = getIds();
				    	
				for (int i =0; i < ids.length; i++ )
				{
					try
					{
						Adapter d = BusinessObjectFactory.createAdapter( 
								                 ids[i]);

						
						list.add(d);
					}
					catch(Exception e)
					{
						// A failure on one id is printed and skipped, so the remaining ids are
						// still tried.
						e.printStackTrace();
					}	
				}
				
			}
			
			// collection list
			else if (listId == 6){
				
				list = new TypedArrayList(Collection.class);
	          
				String[] ids = getIds();
				    	
				for (int i =0; i < ids.length; i++ )
				{
					try
					{
					  // Each collection gets its own new database proxy and a native data source
					  // built on a new adapter proxy; none of these is read from the test data
					  // files.
					  DatabaseProxy db = new DatabaseProxy("newDatabase");
				    
					  DataSource ds = BusinessObjectFactory.createNativeDataSource("dummy",
				    		                       new AdapterProxy("adapter1"),null, null);

						Collection d = BusinessObjectFactory.createNativeCollection( 
								ids[i],db , ds);

						list.add(d);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				
			}
			
			// database list
			else if (listId == 3){
				
				list = new TypedArrayList(Database.class);
	          
				String[] ids = getIds();
				    	
				for (int i =0; i < ids.length; i++ )
				{
					try
					{
						Database d = BusinessObjectFactory.createDatabase( 
								                 ids[i]);

						list.add(d);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				
			}
			
			// datasource list
			else if (listId == 5){
				
				list = new TypedArrayList(DataSource.class);
	          
				String[] ids = getIds();
				    	
				for (int i =0; i < ids.length; i++ )
				{
					try
					{
						// Built with no adapter, log or path alias.
						DataSource d = BusinessObjectFactory.createNativeDataSource( 
								ids[i], null , null, null);

						list.add(d);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				
			}
			
			else if (listId == 14){
				
				list = new TypedArrayList(Adapter.class);
				
			}
				
			// group list
			else if (listId == 2){
				
				list = new TypedArrayList(Group.class);
	          
				String[] ids = getIds();
				    	
				for (int i =0; i < ids.length; i++ )
				{
					
					try
					{
						Group g = BusinessObjectFactory.createGroup( 
								                 ids[i]);
						
						list.add(g);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				
			}
			
			else if(listId == 9)
			{
				list = new TypedArrayList(Adapter.class);	
			}
			
			else if(listId == 12)
			{
				list = new TypedArrayList(Adapter.class);	
			}
			
			else if(listId == 11)
			{
				list = new TypedArrayList(Adapter.class);	
			}
			
			// path alias list
			else if(listId == 13){
				list = new TypedArrayList(PathAlias.class);	

				String[] ids = getIds();
				
				for (int i =0; i < ids.length; i++ )
				{	
					try
					{
						PathAlias p = BusinessObjectFactory.createPathAlias(ids[i]);
					
						list.add(p);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
			}
			
			// user list
			else if(listId == 1){
				
				list = new TypedArrayList(User.class);
	        	String[] ids = getIds();
				    	
				for (int i =0; i < ids.length; i++ )
				{	
					try
					{
						User u = BusinessObjectFactory.createUser(ids[i]);
					
						list.add(u);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				
        
			}
			else if(listId == 7){
				
				list = new TypedArrayList(Adapter.class);
	
				}
      
			// Null when listId matched no branch, for example listId 10.
			return list;
    }

    /**
     * Echoes the database unchanged whatever isUpdate is.
     */
    public final Database saveDatabase(Database db, boolean isUpdate)
    {
			System.out.println("DataManagerStub.saveDatabase(Database, boolean) called");
			return db;
    }

    /**
     * Saves and returns the given user.  Since we do not have a connection to
     * the LC, it returns the information passed in.
     * 
		 * @param u 
		 * @param isUpdate 
		 * @return the given user
     */
    public final User saveUser(User u, boolean isUpdate)
    {
			System.out.println("DataManagerStub.saveUser() called");
			// Only a new user (isUpdate false) reaches addToPropertyValue, whose body is empty.
			if( isUpdate == false )
			{
				addToPropertyValue();
			}
			return u;
    }
      
		/**
		 * Saves and returns the given group.  Since we do not have a connection to
		 * the LC, it returns the information passed in.
		 * 
		 * @param g
		 * @param isUpdate
		 * @return the given group
		 */
		public final Group saveGroup(Group g, boolean isUpdate)
		{
				System.out.println("DataManagerStub.saveGroup() called");
				// Same rule as saveUser: only a new group reaches the empty addToPropertyValue.
				if( isUpdate == false ){
					addToPropertyValue();
				}
				return g;
		}
		
   /**
    * These delete methods do nothing, so the test data files are left as they are and the objects
    * can still be loaded from them.
    */
   public final void deletePathAlias( PathAlias pa ) 
   {
   }

   
   
    public final void deleteAdapter()
    {
    }

    public final void deleteDocument(Collection coll, Document d)
    throws BusinessObjectException
    {
    }

    public final void deleteDataSource( DataSource ds )
    {
    }
    
    public final void deleteCollection(Database db, Collection coll)
    {
    }

    public final void deleteDatabase(Database db) 
    {
    }

    public final void deleteGroup(Group g)
    {
			System.out.println("DataManagerStub.deleteGroup() called");
			// Counterpart of the call in saveGroup; removeFromPropertyValue has an empty body.
			removeFromPropertyValue();
    }

    /**
     * Returns no log.
     * 
     * @return null
     */
    public final Log loadLog()
    {
        return null;
    }

    
    public final void deleteUser(User u)
    {
			System.out.println("DataManagerStub.deleteUser() called");
			removeFromPropertyValue();
    }

    /**
     * Like loadLog, these loaders return null for every call, so callers must handle null.
     */
    public final AccessLevel loadAccessLevel()
    {
        return null;
    }

    public final Properties loadPermissions()
    {
        return null;
    }

    public final TypedArrayList loadBackupInstructions()
    {
        return null;
    }

    public final Session loadSession(String sessionID)
    {
        return null;
    }

    public final ValidatingDocument loadValidatingDocument()
    {
        return null;
    }

		/**
		 * Loads data from a .pathalias file and creates a PathAliasImpl object
		 * 
		 * @param pa 
		 * @return the loaded path alias, or null if it could not be loaded
		 */   
    public final PathAlias loadPathAlias( String pa )
    {
			System.out.println("DataManagerStub.loadPathAlias() called");
        try
        {
					// Reads <pa>.pathalias, e.g. pa "home" opens home.pathalias in the test data
					// directory; a missing file throws FileNotFoundException, which the outer
					// catch turns into a null return.
					InputStream is = getDocumentStream(pa+".pathalias");
					PathaliasDescriptor ds;
					try
					{
						ds = PathaliasDescriptor.unmarshalPathaliasDescriptor(
																																							new InputStreamReader(is));
		 
					}
					finally
					{
						// Closing in finally releases the file handle even when unmarshalling
						// throws.
						is.close();
					}
					// The descriptor is attached after construction, so the alias holds the file's
					// data only once setDataObject returns.
					PathAliasImpl pao = new PathAliasImpl( pa,m_dataManager );
					pao.setDataObject(ds);
					return pao;
        }
        catch (Exception e)
        {
					e.printStackTrace();
				}

				return null;
    }

    public final Configuration loadConfiguration()
    {
        return null;
    }

		public final Adapter loadAdapter( String adapt )
    {
			System.out.println("DataManagerStub.loadAdapter() called");
        try
        {
					// Same steps as loadPathAlias with the .adapter suffix.
					InputStream is = getDocumentStream(adapt+".adapter");
					AdapterDescriptor ds;
					try
					{
						ds = AdapterDescriptor.unmarshalAdapterDescriptor(new InputStreamReader(is));
					}
					finally
					{
						is.close();
					}

					AdapterImpl aao = new AdapterImpl( adapt, m_dataManager );
					aao.setDataObject(ds);
					return aao;
        }
        catch (Exception e)
        {
					e.printStackTrace();
				}

				return null;
    }

    public final Document loadDocument(Collection coll, String doc, boolean isBinary)
    throws BusinessObjectException
    {
        // Documents are not read from files; every call returns null.
        return null;
    }

    /**
     * Loads data from a .datasource file
     * 
     * @param dsi 
     * @param adapt 
     * @return DataSource, or null if it could not be loaded
     */
    public final DataSource loadDataSource( String dsi, Adapter adapt )
    {
			System.out.println("DataManagerStub.loadDataSource() called");
    	try
    	{
				InputStream is = getDocumentStream(dsi+".datasource");
				DatasourceDescriptor dd;
				try
				{
					dd = DatasourceDescriptor.unmarshalDatasourceDescriptor(new InputStreamReader(is));
				}
				finally
				{
					is.close();
				}

				//return a Native or SQL?
				NativeDataSourceImpl ndsi = new NativeDataSourceImpl(dsi,adapt,m_dataManager,null,null);
				// A native implementation is built whatever the descriptor contains, with the
				// given adapter as parent and a null log and path alias.
				ndsi.setDataObject(dd);
      	return ndsi;
    	}
    	catch (Exception e)
    	{
				e.printStackTrace();
      }

      return null;
    }

    
    public final Server saveServer()
    {
    	return null;
    }
    
		public final Collection saveNativeCollection( Database parent, NativeCollection nc, boolean isUpdate)
		{
    	return nc;
		}

	
    public final DataSource saveDataSource()
    {
    	return null;
    }
    
    public final Document saveDocument( Collection col, Document doc, boolean isUpdate ,boolean isBinary)
    	throws BusinessObjectException
    {
    	return null;
    }
    
    public final Configuration saveConfiguration()
    {
    	return null;
    }
    
    
    public final Adapter saveAdapter()
    {
    	return null;
    }
    
    /**
     * Returns null rather than echoing the alias, unlike saveUser and saveGroup.
     */
    public final PathAlias savePathAlias( PathAlias pa, boolean isUpdate )
    {
    	return null;
    }
    
    public final BackupInstruction saveBackupInstruction(BackupInstruction bi)
    {
    	return null;
    }
    
    public final Server loadServer()
    {
    	return null;
    }
    
    /**
     * This does not send any info to the connector, it just loads the info in the 
     * given document
     */
    public final Database loadDatabase(String db) 
    {
   
    	try
    	{
    		// Opens <db>.database, e.g. db "sales" opens sales.database.
    		InputStream is = getDocumentStream(db+".database");
				DatabaseDescriptor dd;
				try
				{
					dd = DatabaseDescriptor.unmarshalDatabaseDescriptor(new InputStreamReader(is));
				}
				finally
				{
					is.close();
				}

    		// The descriptor is attached after construction, as in the other loaders.
    		DatabaseImpl d = new DatabaseImpl(db,m_dataManager); 
    		d.setDataObject(dd);
    		return d;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * This does not send any info to the connector, it just loads the info in the 
     * given document
     */
		public final Collection loadCollection( Database db, String c, boolean isRefresh) 
      throws BusinessObjectException
    {
    	try
    	{
				// Tries the native form first, and falls back to the SQL form only if that call
				// throws. If the SQL form throws too, the first exception, given the second as its
				// cause, is wrapped in a BusinessObjectException.
				return loadNativeCollection(db, c);
    	}
    	catch(Exception e)
    	{
    		try
    		{
    			return loadSQLCollection(db,c);
    		}
    		catch (Exception e2) 
    		{
					e.initCause(e2);
					throw new BusinessObjectException(e);
    		}	
    	}
    }

    private NativeCollection loadNativeCollection(Database db, String c) 
    {
    	try
    	{
    		// The file name joins the database id and collection name, e.g. database sales and
    		// collection orders give sales_orders.collection; db must be non-null, or getId throws
    		// inside the try and null is returned.
    		InputStream is = getDocumentStream(db.getId()+"_"+c+".collection");
				CollectionDescriptor cd;
				try
				{
					cd = CollectionDescriptor.unmarshalCollectionDescriptor(new InputStreamReader(is));
				}
				finally
				{
					is.close();
				}

    		// The implementation is wrapped in a proxy and the proxy is returned, so callers get a
    		// NativeCollection proxy that already holds its loaded implementation.
    		NativeCollectionImpl ni = new NativeCollectionImpl( c,  db,m_dataManager); 
    		NativeCollectionProxy col = new NativeCollectionProxy(c,db,ni);
    		ni.setDataObject(cd);
    		return col;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    private SQLCollection loadSQLCollection(Database db, String c) 
    {
    	try
    	{
    		InputStream is = getDocumentStream(db.getId()+"_"+c+".collection");
				// Reads the same file name as loadNativeCollection, so one descriptor file serves
				// both collection forms.
				CollectionDescriptor cd = CollectionDescriptor.unmarshalCollectionDescriptor(new InputStreamReader(is));

    		SQLCollectionImpl si = new SQLCollectionImpl( c, db, m_dataManager); 
    		// As in loadNativeCollection, the proxy wrapping the implementation is what callers
    		// receive.
    		SQLCollectionProxy col = new SQLCollectionProxy(c, db, si);
         
    		si.setDataObject(cd);
    		return col;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return null;
    }

		public final void addGroupsToUser() {
      
		}

		public final void removeGroupsFromUser(String userName, String[] groups) {
			
		}

		public final void addGroupsToUser(User u, TypedArrayList groups) throws BusinessObjectException 
    {
			// Appends each group's id to the user's group membership descriptor, and an empty list
			// changes nothing. u must be a UserImpl and each element a Group, or the casts throw
			// ClassCastException to the caller.
			for (int i = 0; i < groups.size(); i++) {
				   Group g = (Group) groups.get(i);
				   String groupName = g.getId();
				   UserDescriptor ud = (UserDescriptor) ((UserImpl)u).getDataObject();
				  ud.getGroupMembership().addGroup(groupName);
			}
		}
    
    /**
     * Always empty, which is why every id-driven list above comes back with no elements.
     */
    private final String[] getIds() {
			return new String[]{};
    }
    
    private final InputStream getDocumentStream(String filename) throws IOException {
    	
    	// The name is resolved against TESTDATA_DIRECTORY; the caller owns the returned stream and
    	// must close it.
    	File file = new File(TESTDATA_DIRECTORY,filename);
    	return new FileInputStream(file);
    }
    
    /**
     * Called by saveUser, saveGroup, deleteUser and deleteGroup in the same way as its counterpart
     * below; both bodies are empty, as is storePropertyList.
     */
    private final void addToPropertyValue() {
    }
    
    private final void removeFromPropertyValue() {
    }
    
    private final void storePropertyList() {
    }

}
