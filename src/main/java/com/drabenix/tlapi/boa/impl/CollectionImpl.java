/*
 * Provides the shared base for collection business objects: it holds the collection descriptor and
 * sends document loading, saving, deletion, counting and permission saving to the data manager
 * from getDataManager(). Each document it loads comes back wrapped in a DocumentProxy that carries
 * the loaded DocumentImpl and the same data manager. The data source proxy and the node definition
 * tree are built on first request and cached. setDataObject replaces the descriptor, rebuilds the
 * group permission map and drops the cached node tree, so it should run before those getters are
 * used.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.GroupPermissionSaveException;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NativeNodeData;
import com.drabenix.tlapi.boa.SQLNodeData;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.ContentHandler;

public abstract class CollectionImpl
    extends AbstractImpl
    implements Collection{

  /**
   * Starts as an empty descriptor; setDataObject replaces it, and the description,
   * validation-document and data-source getters read from it.
   */
  private CollectionDescriptor m_collectionData = new CollectionDescriptor();
  private final Database m_parent;
  private DataSource m_dataSource;
  /**
   * A null value means the node tree has not been built yet; getNodeDataStructure then builds it.
   */
  TypedArrayList m_nodeDataList;
  /**
   * Filled only for native collections; it is cleared at the start of every tree build, so it
   * always matches the latest build.
   */
  final TypedArrayList m_indexedNodes;
  /**
   * Set to 0 when no sample document is set, 2 by setSchemaURI and 3 by setDtdURI.
   */
  protected int m_validationType;
  private String m_sampleValidatingDocumentURI;
  private String[] m_schemaRootElements;
  private String[] m_schemaRootNamespaceURIs;
  /**
   * Maps each group id to a whitespace-separated string of permission names; getPermissionsByGroup
   * turns it back into Properties.
   */
  private Map m_groupPermissions;
  private AbstractBusinessObject.FullTextData m_FTInfo;
  /**
   * Every key is "false", so any permission a group's string does not name reads as denied.
   */
  private static final Properties DEFAULT_PERMISSIONS = new Properties();
  protected boolean m_stopOnError;

  static{
    DEFAULT_PERMISSIONS.setProperty("Read_Collection", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Update_Collection", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Delete_Collection", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Read_Document", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Create_Document", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Update_Document", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Delete_Document", String.valueOf(false));
  }

  CollectionImpl(String collectionId, Database database, DataManager dataManager) {
    super(collectionId, dataManager);
    m_parent = database;
    m_validationType = 0;
    m_indexedNodes = new TypedArrayList(NativeNodeData.class);
  }

  /**
   * The argument must be a CollectionDescriptor, or the cast throws ClassCastException. The data
   * source is matched by comparing the descriptor's data source name with the cached proxy's id.
   */
  public void setDataObject(Object obj) throws
      BusinessObjectException {
    m_collectionData = (CollectionDescriptor) obj;

    // The cached proxy is dropped only when the new descriptor names a different data source.
    // Otherwise the existing proxy is kept.
    if (m_dataSource != null) {
//         Need to invalidate the data source proxy in order to refresh the data source.
      if (!m_collectionData.getDatasource().getName().equals(m_dataSource.getId())) {
        m_dataSource = null;
      }
    }
    m_groupPermissions = convertGrantList(m_collectionData.getPermissions());
    /*
     *  The node data structure needs to be created after setting the data object
     *  (together with the data source, in case there is one). This is done when the node structure
     *  is requested in order to avoid unnecessary conversion in cases when
     *  the node structure is not used.
     */
     m_nodeDataList = null;
  }

  public final Database getParentDatabase() {
    return m_parent;
  }

  public final void delete() throws BusinessObjectException {
    getDataManager().deleteCollection(m_parent, this);
  }

  /**
   * The DocumentImpl comes from the data manager, and the returned proxy forwards to it.
   */
  public final Document getDocument(String documentId, boolean isBinary) throws
      BusinessObjectException {
    DocumentProxy proxy = (DocumentProxy)DocumentProxy.createDocument(documentId, this, isBinary, "unspecified");
    proxy.setDataManager(getDataManager());
    proxy.setImpl( (DocumentImpl) getDataManager().loadDocument(this, documentId, isBinary));
    return proxy;
  }

  public final DataReport getDocuments(String[] docId, HashMap context) throws
      BusinessObjectException {

    // The loop expects the report data to be a DocumentImpl[] at least as long as docId and in the
    // same order, since element i is paired with docId[i].
    int docCount = docId.length;
    DocumentProxy[] proxy = new DocumentProxy[docCount];
    DataReport report = getDataManager().loadDocuments(this, docId, context);
    DocumentImpl [] implSet = (DocumentImpl[]) report.getData();
    for (int i = 0; i < docCount; i++) {
      proxy[i] = (DocumentProxy) DocumentProxy.createDocument(docId[i], this,  false, "unspecified");
      proxy[i].setDataManager(getDataManager());
      proxy[i].setImpl(implSet[i]);
    }
      return report;
  }

  /**
   * Same as the plain getDocument, except the document is loaded through the given output
   * sequence, which the proxy also keeps.
   */
  public final Document getDocument(String documentId,
                                    OutputSequence sequence, boolean isBinary) throws
      BusinessObjectException {
    DocumentProxy proxy = new DocumentProxy(documentId,  this, isBinary, "unspecified"); 
    DocumentImpl impl = (DocumentImpl) getDataManager().loadDocument(this,
        documentId, isBinary, sequence);
    proxy.setOutputSequence(sequence);
    proxy.setDataManager(getDataManager());
    proxy.setImpl(impl);
    return proxy;
  }

  /**
   * Same as the plain getDocument, except the document is loaded through the given SAX
   * ContentHandler, which the proxy also keeps.
   */
  public final Document getDocument(String documentId,
                                    ContentHandler handler, boolean isBinary) throws
      BusinessObjectException {
    DocumentProxy proxy = new DocumentProxy(documentId, this, isBinary, "unspecified"); 
    DocumentImpl impl = (DocumentImpl) getDataManager().loadDocument(this,
        documentId, isBinary, handler);
    proxy.setContentHandler(handler);
    proxy.setDataManager(getDataManager());
    proxy.setImpl(impl);
    return proxy;
  }

  public final TypedArrayList getAllDocuments() throws BusinessObjectException {
    TypedArrayList documentList
        =
        getDataManager().loadList(8, this);
        // The warning is derived from this list and stored on the collection, so each call
        // overwrites the previous warning.
        setWarning(getDataManager().getListWarning(documentList));
    return documentList;
  }

  public final DataSource getDataSource() throws BusinessObjectException {
    // The proxy type follows isNative(), and its id is the descriptor's data source name; it stays
    // cached until setDataObject brings a different name.
    if (m_dataSource == null) {
      if (isNative()) {
        m_dataSource = new NativeDataSourceProxy(m_collectionData.getDatasource().getName(), null);
      }
      else {
        m_dataSource = new SQLDataSourceProxy(m_collectionData.getDatasource().getName(), null);
      }
    }
    return m_dataSource;
  }

  public final void deleteAllDocuments() throws BusinessObjectException {
    getDataManager().deleteAllDocuments(this);
  }

  public DataReport deleteDocuments(Document[] docList, HashMap context) throws BusinessObjectException {
    return getDataManager().deleteDocuments(docList, this, context);
  }

  public final String getDescription() {
    return m_collectionData.getDescription();
  }

  public boolean isValidating() {
    return m_collectionData.getValidatingDocuments().
              getValidationDocumentUriCount() > 0;
  }

  public final void addDocument(Document newDocument) throws
      BusinessObjectException {
    // The document's own binary and implicit-validation flags are passed through. The cast runs
    // after the save, so a Document that is not a DocumentProxy is saved first and then throws
    // ClassCastException.
    getDataManager().saveDocument(this, newDocument, false,
        newDocument.isBinary(), newDocument.useImplicitValidation());
    ( (DocumentProxy) newDocument).setDataManager(getDataManager());
  }

  /**
   * This calls the same saveDocuments as updateDocuments, but only this method is synchronized on
   * the collection.
   */
  public final synchronized DataReport addDocuments(Document[] newDocs, HashMap context)
      throws BusinessObjectException {
    return getDataManager().saveDocuments(this, newDocs,context);
  }

  public final void setDataSource(DataSource dataSource) throws
      BusinessObjectException {
    // Assignment is allowed only while no data source is set or the current one has an empty id,
    // so a named reference can be set at most once.
    if (m_dataSource == null || m_dataSource.getId().length() == 0) {
        m_dataSource = dataSource;
    }
    else{
      throw new BusinessObjectException("The data source reference cannot be changed");
    }
  }

  public final void setDescription(String newDescription) {
    m_collectionData.setDescription(newDescription);
  }

  public final int getDocumentCount() throws BusinessObjectException {
    return getDataManager().countDocuments(this);
  }

  public final boolean containsDocument(String documentId) throws
      BusinessObjectException {
    return getDataManager().containsDocument(this, documentId);
  }

  public final TypedArrayList getNodeDataStructure() throws
      BusinessObjectException {
    // The tree is built once and cached; setDataObject nulls it so the next call rebuilds it from
    // the new descriptor.
    if (m_nodeDataList == null) {
      buildNodeDataStructure();
    }
    return m_nodeDataList;
  }

   // The type of the node list depends on the subclass type
   final void buildNodeDataStructure(){
     // Roots go into m_nodeDataList, and every other node is attached to the parent found in
     // nodeMap by its number. In the native branch, a child whose parent has not been seen is
     // appended to nodeDefs, and the loop reaches it again because getNodeCount is re-read on each
     // pass. Example: [#2 parent 1, #1 root] gives i=0, where #2 is created and appended; i=1,
     // where #1 becomes a root; and i=2, where the mapped #2 is reused and attached to #1.
     boolean isNative = this instanceof NativeCollection;
    m_indexedNodes.clear();
    if (isNative) {
      m_nodeDataList = new TypedArrayList(NativeNodeData.class);
    }
    else {
      m_nodeDataList = new TypedArrayList(SQLNodeData.class);
    }
    // then, build the hierarchical structure using a map between node number and data node
    Map nodeMap = new HashMap();
    NodeDefinitions nodeDefs = m_collectionData.getNodeDefinitions();
    // With no definitions the list stays empty but is no longer null, so it is not rebuilt until
    // setDataObject runs.
    if (nodeDefs == null) {
      return;
    }
    int parentNode = -1;
    for (int i = 0; i < nodeDefs.getNodeCount(); i++) {
      NodeDefinitionData nodeDefData = nodeDefs.getNode(i);
      if (isNative) {
        // A deferred node seen again reuses the instance already mapped for its number.
        NativeNodeDataImpl nodeImpl = (NativeNodeDataImpl) nodeMap.get(new
            Integer(nodeDefData.getNumber()));
        boolean isDeferred = nodeImpl != null;
        if (!isDeferred) {
          nodeImpl = new NativeNodeDataImpl(nodeDefData);
        }
        // The check runs only the first time a node is seen, so a deferred node is not added to
        // the indexed list twice.
        if (!isDeferred && ( (TLXNodeStorageAnnotation) nodeDefData.getStorageAnnotation()).
            getIndexed()) {
          m_indexedNodes.add(nodeImpl);
        }
        nodeMap.put(new Integer(nodeDefData.getNumber()), nodeImpl);
        parentNode = nodeDefData.getParentNode();
        if (parentNode == -1) {
          m_nodeDataList.add(nodeImpl);
        }
        else {
          NativeNodeDataImpl parent = (NativeNodeDataImpl) nodeMap.get(new
              Integer(parentNode));
          if(parent != null){
            parent.addChildNode(nodeImpl);
            nodeImpl.setParentNode(parent);
          }
          else{
            nodeDefs.addNode(nodeDefData);
          }
        }
      }
      else {
        // The SQL branch does no deferral: every parent must appear before its children, or the
        // null parent throws NullPointerException.
        SQLNodeDataImpl nodeImpl = new SQLNodeDataImpl(nodeDefData);
        nodeMap.put(new Integer(nodeDefData.getNumber()), nodeImpl);
        parentNode = nodeDefData.getParentNode();
        if (parentNode == -1) {
          m_nodeDataList.add(nodeImpl);
        }
        else {
          SQLNodeDataImpl parent = (SQLNodeDataImpl) nodeMap.get(new
              Integer(parentNode));
          parent.addChildNode(nodeImpl);
          nodeImpl.setParentNode(parent);
        }
      }
    }

   }

  public final void setNewId(String newId) {
    // m_newId is inherited, since this class does not declare it.
    m_newId = newId;
  }

  public final String getNewId() {
    return m_newId;
  }

  public final Properties getPermissionsByGroup(String groupId) {
    // Each call returns a fresh Properties object, so callers can change it without affecting the
    // stored map. Example: "Read_Document Create_Document" gives those two keys "true" and the
    // other five "false"; any other token is added as an extra "true" key.
    String permissions = (String)m_groupPermissions.get(groupId);
    Properties retVal  = new Properties();
    retVal.putAll(DEFAULT_PERMISSIONS);
    if(permissions != null){
      StringTokenizer tokens = new StringTokenizer(permissions);
    while(tokens.hasMoreTokens()){
      retVal.setProperty(tokens.nextToken(), Boolean.TRUE.toString());
    }
    }
    return retVal;
  }

  public final void updatePermissionsByGroup(String groupId,
                                             Properties permissions) throws
      BusinessObjectException {
    // The local map is updated only after the save succeeds. On failure, the cause is wrapped with
    // the group id as its argument, and the cached permissions stay unchanged.
    BusinessObjectException ex = null;
    try {
      getDataManager().savePermissionsByGroup(this, groupId, permissions);
    }
    catch (Exception exc) {
      GroupPermissionSaveException gpse = new GroupPermissionSaveException(exc);
      gpse.setArguments(groupId);
      ex = new BusinessObjectException(gpse);
    }
    if (ex == null) {
      m_groupPermissions.put(groupId, DatabaseImpl.toPermissionString(permissions));
    }
    else {
      throw ex;
    }
  }

  public final DataReport updateDocuments(Document[] docs, HashMap context) throws
      BusinessObjectException {
    return getDataManager().saveDocuments(this, docs,context);
  }

  public final void setStopOnError(boolean stop) {
    m_stopOnError = stop;
  }

  public final boolean stopOnError(){
    return m_stopOnError;
  }

  public final int getSampleDocumentType() {
    return m_validationType;
   }

  public final void setDtdURI(String uri) {
    // A null URI only resets the type to 0; the previous URI is kept, so getSampleDocumentURI can
    // still return it.
    if (uri == null) {
      m_validationType = 0;
    }
    else {
      m_validationType = 3;
      m_sampleValidatingDocumentURI = uri;
    }
  }

  public final void setSchemaURI(String uri, String[] documentRoot,
                                 String[] documentRootSchemaURI) {
    // A null URI resets the type only; the old URI, root elements and namespace URIs stay in
    // place.
    if (uri == null) {
      m_validationType = 0;
    }
    else {
      m_validationType = 2;
      m_sampleValidatingDocumentURI = uri;
      m_schemaRootElements = documentRoot;
      m_schemaRootNamespaceURIs = documentRootSchemaURI;
    }
  }

  public final String getSampleDocumentURI() {
    return m_sampleValidatingDocumentURI;
  }

  public final String[] getSampleDocumentRoots() {
      return m_schemaRootElements;
  }

  public final String[] getSampleDocumentRootNamespaceURIs() {
      return m_schemaRootNamespaceURIs;
  }

  public boolean isFullTextEnabled()
  {
    // A collection without full-text data reports full-text as disabled.
    if( m_FTInfo == null ){ return false; }
    return m_FTInfo.isEnabled();
  }

  public final void disableFullTextIndex()
  {
    // The data object is cleared, not discarded, so getFullTextInfo still returns the same
    // instance afterwards.
    if( m_FTInfo != null ){ m_FTInfo.clear(); }
  }

  public AbstractBusinessObject.FullTextData getFullTextInfo(){ return m_FTInfo; }

  public AbstractBusinessObject.FullTextData setFullTextInfo( String lang, Boolean stemming,
    int minWordLength )
  {
    // The assert is checked only when assertions are enabled; otherwise null values are stored as
    // given.
    assert( lang != null && stemming != null );
    // Values are updated in place on the existing instance if there is one, so the same object is
    // returned each time.
    if( m_FTInfo == null )
    {
      m_FTInfo = new AbstractBusinessObject.FullTextData( lang, stemming, minWordLength );
    }
    else{ m_FTInfo.setData( lang, stemming, minWordLength ); }
    return m_FTInfo;
  }

  /**
   * This resets the data by merging in a freshly built default FullTextData while keeping the same
   * instance.
   */
  private AbstractBusinessObject.FullTextData setFullTextInfo()
  {
    if( m_FTInfo == null )
    {
      m_FTInfo = new AbstractBusinessObject.FullTextData();
    }
    else
    {
      m_FTInfo.putAll(new AbstractBusinessObject.FullTextData() );
    }
    return m_FTInfo;
  }

  public AbstractBusinessObject.FullTextData refreshFullTextInfo() throws BusinessObjectException
  {
    DataManager dm = getDataManager();
    // When the data manager returns full-text data, its language, stemming and minimum word length
    // are copied into this collection's instance; otherwise the instance is reset to the defaults.
    AbstractBusinessObject.FullTextData info = dm.getFTInfo( this );
    boolean hasInfo = info != null;
    AbstractBusinessObject.FullTextData ftInfo = null;
    if( hasInfo )
    {
      String lang = info.getLanguage();
      Boolean stem = info.hasStemming();
      int wdLen = info.getMinWordLength();
      ftInfo = setFullTextInfo( lang, stem, wdLen );
    }
    else{ ftInfo = setFullTextInfo(); }
    return ftInfo;
  }

  /**
   * This passes this collection's data manager to the static DataManager lookup.
   */
  public List getFTLanguages(){ return DataManager.getFTLanguages( this.getDataManager() ); }
}
