package com.drabenix.tlapi.stylusstudio;

import com.exln.stylus.io.StylusFile;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.types.XSDateTime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 *  TLStylusFile describes an object within an XML database server.  The
 *  unique identifier for a file is a path string.  With the appropriate methods,
 *  the file contents can be retrieved or updated.
 *
 * There are 4 types of file:
 * - A database
 * - A collection
 * - A document
 * - A root, or "subscheme" object that is the target of the "tig://" URL scheme.  When
 *   an XQuery Bind URL is not specified, this denotes the binding that was made from
 *   without the UI.
 *
 *   @see TLStylusFileSystem
 *
 */
public class TLStylusFile implements StylusFile {
   static final int FILETYPE_ROOT = 0;
   static final int FILETYPE_DATABASE = 1;
   static final int FILETYPE_COLLECTION = 2;
   static final int FILETYPE_DOCUMENT = 3;
   static final String[] FILETYPE_NAMES = {
      "ROOT",
      "DATABASE",
      "COLLECTION",
      "DOCUMENT",
   };

   private String m_bindString;  // The Host, Port, User, and Password string
   private String m_path;        // The path. No leading '/'.
   private String m_name;        // The file name.  No directory components.
   private int m_fileType;       // FILETYPE_ROOT|_DATABASE|_COLLECTION|_DOCUMENT
   private boolean m_readOnly;   // true if this file is read-only
   private int m_length;         // The length of the file.
   private byte[] m_results;     // The contents of the file.
   private boolean m_existed;

   private static final String CLASS_NAME = TLStylusFile.class.getName();

   private static final TLStylusFile[] EMPTY_FILES = new TLStylusFile[0];
   private static final byte[] EMPTY_BYTES = new byte[0];

   private static final String LIST_DATABASES =
      "tig:list-databases()//tig:name/string()[. != 'admin']";

   /**
    *  Contructor.  If the specified path starts with the tig: scheme, the
    *  bind string will be parsed and the remainder of the URL will stored as
    *  the file path.  If a bind string is not specified (i.e., "tig:///pubs")
    *  then the path is used as is and the bind string last used with this class
    *  is used.
    *
    *  @param path The pathname of this file.
    */
   public TLStylusFile(String path) {
      // Debug tracing goes to standard output and uses Object.toString() so each instance can be
      // told apart.
      if (TLStylusFileSystem.DEBUG) {
         trace("<init>", "path == " + path + " for " + super.toString());
      }

      // A "tig" path carries its own bind string. The first non-empty one seen becomes the
      // class-wide default that later plain paths and child listings use.
      if (path.startsWith("tig")) {
         if (m_bindString == null) {
            m_bindString = getBindString(path);
            if ((TLStylusFileSystem.lastBindString == null) &&
               (m_bindString != null) && (m_bindString.length() > 0)) {
               TLStylusFileSystem.lastBindString = m_bindString;
            }
         }
         // getPath keeps a leading '/', which is stripped just below.
         m_path = getPath(path);
      }
      else {
         m_path = path;
         m_bindString = TLStylusFileSystem.lastBindString;
      }

      // Remove all leading '/"s.
      int ix = 0;
      while ((ix < m_path.length()) && (m_path.charAt(ix) == '/')) {
         ix++;
      }

      if (ix > 0) {
         m_path = m_path.substring(ix);
      }

      // At this point, the path should look like this:
      //    db[/coll[/docname]][/]
      // or be empty.
      // Try to figure out which file type this is.
      if (m_path.length() == 0) {
         m_fileType = FILETYPE_ROOT;
         m_length = 0;
         m_name = "";
      }
      else {
         // Trim the trailing slash, if there is one.
         if (m_path.endsWith("/")) {
            // path is reassigned as well, so the name below is taken from the trimmed string and
            // not from the original argument.
            path = m_path = m_path.substring(0, m_path.length() - 1);

            if (TLStylusFileSystem.DEBUG) {
               trace("<init>", "trimmed path == " + m_path);
            }

            // A trailing slash marks a directory. Searching from index 1 finds any inner slash:
            // "pubs/" gives DATABASE and "pubs/books/" gives COLLECTION.
            m_fileType =
               ((m_path.indexOf("/", 1) == -1)
                  ? FILETYPE_DATABASE
                  : FILETYPE_COLLECTION);

             // Directories report length 0.
             m_length = 0;
         }
         else {
            // Counts the inner slashes: "pubs" has 0 (DATABASE), "pubs/books" has 1 (COLLECTION),
            // "pubs/books/a.xml" has 2 (DOCUMENT).
            int count = 0;
            ix = 1;
            while ((ix = m_path.indexOf('/', ix)) != -1) {
               count++;
               ix++;
            }

            m_fileType =
               (count == 0) ? FILETYPE_DATABASE :
               ((count == 1) ? FILETYPE_COLLECTION : FILETYPE_DOCUMENT);

            // -1 means the length is unknown until buildResults loads the content.
            m_length = -1;
         }

         ix = path.lastIndexOf("/");
         m_name = (ix == -1 ? path : path.substring(ix + 1));
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("<init>",
            "m_path == \"" + m_path +
            "\", m_name == " + m_name +
            ", m_fileType == " + FILETYPE_NAMES[m_fileType]);
      }

      m_readOnly = false;
   }

   /**
    *  Get the file type.
    *  @return The file type.
    *  @see #FILETYPE_ROOT
    *  @see #FILETYPE_DATABASE
    *  @see #FILETYPE_COLLECTION
    *  @see #FILETYPE_DOCUMENT
    */
   int getFileType() {
      return m_fileType;
   }

   /**
    *  Set the contents of this file.
    *
    *  @param results  The new file contents.
    */
   void setResults(byte[] results) {
      this.m_results = results;
   }


   /**
    *  Rename this file.
    */
   boolean rename(String newPath) {
      // The target must not already exist. Roots and databases cannot be renamed.
      TLStylusFile newFile = new TLStylusFile(newPath);
      boolean result = !newFile.exists();

      if (result) {
         String newName = newFile.getName();
         TLStylusFileSystem.StatementResult sResult = null;

         try {
            switch (m_fileType) {
            case FILETYPE_ROOT:
               result = false;
               break;
            case FILETYPE_DATABASE:
               result = false;
               break;
            case FILETYPE_COLLECTION:
               // Only the last component of newPath is used, so a collection keeps its parent
               // database.
               sResult =
                  TLStylusFileSystem.execute(
                     m_bindString,
                     "tig:alter-collection(\"tig:///" +
                        quoteLiteral(m_path) + "\"," + "\"" +
                        quoteLiteral(newName) + "\",(),())",
                     null);

               result =
                  (sResult.m_resultSet.next() &&
                  sResult.m_resultSet.getBoolean());
               break;
            case FILETYPE_DOCUMENT:
               // The copy is inserted before the original is deleted, within one query. result
               // stays true unless the query throws.
               sResult =
                  TLStylusFileSystem.execute(m_bindString,
                     "tig:insert-document(\"tig:///" + quoteLiteral(newFile.getPath()) +
                        "\",doc(\"tig:///" + quoteLiteral(m_path) +
                        "\")),tig:delete-document(\"tig:///" +
                        quoteLiteral(m_path) + "\")",
                     null);

               break;
            }
         }
         catch (XQLException xqlE) {
            if (TLStylusFileSystem.DEBUG) {
               xqlE.printStackTrace();
            }
            result = false;
         }
         finally {
            TLStylusFileSystem.cleanupQuery(sResult);
         }
      }

      return result;
   }

   /**
    *  Update the the contents of this document.
    *
    *  @exception XQLException     If we were unable to update the contents of
    *                              the database file.
    */
   void update() throws XQLException {
      Statement stmt = null;
      try {
         // If the document didn't exist, we need to use tig:insert-document().
         String updateXQuery = "tig:" +
            (m_existed || exists() ? "replace" : "insert") + "-document(" +
            "\"tig:///" + quoteLiteral(m_path) + "\", $1)";
         TLStylusFileSystem.executeUpdate(m_bindString, updateXQuery,
            new ByteArrayInputStream(m_results));
      }
      finally {
         TLStylusFileSystem.cleanupQuery(stmt, null);
      }
   }

   /**
    *  Updates this document in the database from a file stream.
    *
    *  @param is The input stream created from the file to upload.
    *  @exception XQLException     If we were unable to update the contents of
    *                              the database file.
    */
   void update(FileInputStream is) throws XQLException {
      TLStylusFileSystem.StatementResult sResult = null;

      // The same replace/insert choice as update(), with the content streamed from the file
      // instead of m_results.
      String updateXQuery = "tig:" +
         (this.m_existed ? "replace" : "insert") + "-document(" +
            "\"tig:///" + quoteLiteral(this.m_path) + "\", $1)";
      try {
         TLStylusFileSystem.executeUpdate(m_bindString, updateXQuery, is);
      }
      finally {
         TLStylusFileSystem.cleanupQuery(sResult);
      }
   }

   /**
    *  Get the name of this file.
    *
    *  @return The name of this file, or the empty string for the root.
    */
   public String toString() {
      return m_name;
   }

   /**
    *  List the children of this file.
    */
   public StylusFile[] listFiles() {
      if (TLStylusFileSystem.DEBUG) {
         trace("listFiles", "Entry, m_fileType == " + m_fileType);
      }

      String xQuery = null;
      // Documents have no children, so no query is built and an empty array is returned.
      switch (m_fileType) {
      case FILETYPE_ROOT:
         xQuery = LIST_DATABASES;
         break;
      case FILETYPE_DATABASE:
         // For a database the name equals the whole path, so m_name identifies it.
         xQuery = "for $i in tig:list-collections()/tig:collection-descriptor" +
                  "[@parent-database=\"" + quoteLiteral(m_name) +
                  "\"] return $i/tig:name/string()";
         break;
      case FILETYPE_COLLECTION:
         xQuery = "for $i in collection(\"tig:///" +
            quoteLiteral(m_path) + "\") return document-uri($i)";
         break;
      }

      return (xQuery == null ? EMPTY_FILES : listFilesInternal(xQuery));
   }

   /**
    *  Return true if this file is a directory.
    *
    */
   public boolean isDirectory() {
      if (TLStylusFileSystem.DEBUG) {
         trace("isDirectory", "Returning " + (m_fileType != FILETYPE_DOCUMENT));
      }
      return (m_fileType != FILETYPE_DOCUMENT);
   }

   /**
    *  Return true if this file is read-only.
    *
    *  @return true if the user cannot update documents in the collection.
    */
   public boolean isReadOnly() {
      if (TLStylusFileSystem.DEBUG) {
         trace("isReadOnly", "m_readOnly == " + m_readOnly);
      }
      // Index 1 is read, so this expects a collection or document path; roots and databases stay writable.
      if (m_fileType < FILETYPE_COLLECTION) {
         return m_readOnly;
      }
      String[] pathList = parsePath(m_path);
      String dbName = pathList[0];
      String collectionName = pathList[1];
      // The bind string must contain "user:...@" for getUser to find the user name.
      String userName = getUser(m_bindString);

      // XQuery general "=" is true if any update-granted group matches any group the user belongs
      // to.
      String xQuery =
         "tig:list-collections()/tig:collection-descriptor" +
         "[@parent-database=\"" + quoteLiteral(dbName) + "\"]" +
         "[tig:name=\"" + quoteLiteral(collectionName) + "\"]" +
         "/tig:permissions/tig:grant" +
         "[@permissionName = \"Update_Document\"]" +
         "/tig:group/string()" +

         " = " +

         "tig:list-users()" +
         "[/tig:user-descriptor/tig:login/string() = \"" +
         quoteLiteral(userName) + "\"]" +
         "/tig:user-descriptor/tig:group-membership" +
         "/tig:group/string()";
      TLStylusFileSystem.StatementResult sResult = null;

      if (TLStylusFileSystem.DEBUG) {
         trace("isReadOnly", "xQuery == \"" + xQuery + "\"");
      }

      try {
         // Get the list of groups that have update permission for the
         // collection, and see if the user is NOT in one of these
         // groups.
         sResult = TLStylusFileSystem.execute(m_bindString, xQuery, null);
         // The file is read-only only when a result is returned and it is false. If there is no
         // result, the file is treated as writable.
         m_readOnly =
            (sResult.m_resultSet.next() && !sResult.m_resultSet.getBoolean());
      }
      catch (XQLException xqlE) {
         // If the query fails, treat the file as writable.
         m_readOnly = false;
      }
      finally {
         TLStylusFileSystem.cleanupQuery(sResult);
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("isReadOnly", "Returning " + m_readOnly);
      }

      return m_readOnly;
   }

   /**
    *  Copy the specified file into this file.
    *
    *  @param fileName File that will be copied in.
    *
    *  @exception IOException Thrown if the file cannot be copied or there was
    *             an error during update.
    */
   public void copyFromFile(String fileName) throws IOException {
      if (TLStylusFileSystem.DEBUG) {
         trace("copyFromFile", "fileName == " + fileName);
      }

      // Only document paths can receive content.
      if (m_fileType != FILETYPE_DOCUMENT) {
         throw new IOException("Can only create document in a collection.");
      }

      File src = new File(fileName);
      // File.length() also returns 0 for a file that does not exist, so a missing file is reported
      // as empty too.
      if (src.length() == 0) {
         throw new IOException("Empty file.");
      }

      // Sets m_existed so that update picks replace for an existing document and insert for a new
      // one.
      if (!m_existed) {
         m_existed = exists();
      }

      FileInputStream fis = new FileInputStream(src);

      try {
         update(fis);
      }
      catch (XQLException xqlE) {
         throw new IOException("Udate failed: " + xqlE.getMessage());
      }
      finally {
         // The stream is closed whether or not the update succeeds.
         fis.close();
      }
      if (TLStylusFileSystem.DEBUG) {
         trace("copyFromFile", "Exit");
      }
   }

   /**
    *  Copy the contents of this file to the specified file.
    *
    *  @param fileName File that will be copied to.
    *
    *  @exception IOException Thrown if the file cannot be copied.
    */
   public void copyToFile(String fileName) throws IOException {
      if (TLStylusFileSystem.DEBUG) {
         trace("copyToFile", "fileName == " + fileName);
      }

      // Content is fetched once and reused. Later database changes are not seen by this instance.
      if (m_results == null) {
         getResults();
      }

      FileOutputStream dst = new FileOutputStream(fileName);
      try {
         dst.write(m_results);
      }
      finally {
         dst.close();
      }
   }

   /**
    *  Return the time at which this file was last updated, or 0 if it could
    *  not be determined.
    */
   public long getModifiedTime() {
      if (TLStylusFileSystem.DEBUG) {
         trace("getModifiedTime", "Entry");
      }

      // Stays 0 when there is no result row or the query fails.
      long timeValue = 0;
      TLStylusFileSystem.StatementResult sResult = null;

      String xQuery =
         "tig:last-update-time(doc(\"tig:///" + quoteLiteral(m_path) + "\"))";

      try {
         sResult = TLStylusFileSystem.execute(m_bindString, xQuery, null);
         if (sResult.m_resultSet.next()) {
            XSDateTime xDateTime =
               new XSDateTime(sResult.m_resultSet.getString());
            timeValue = xDateTime.getDateTime();
         }
      }
      catch (XQLException xqlE) {
         if (TLStylusFileSystem.DEBUG) {
            xqlE.printStackTrace();
         }
      }
      finally {
         TLStylusFileSystem.cleanupQuery(sResult);
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("getModifiedTime", "Returning " + timeValue);
      }

      return timeValue;
   }

   /**
    *  Get an InputStream for the content of this file.  The content is
    *  retrieved from the database if it has not been loaded yet.
    *
    *  @exception IOException If the file could not be read and a ByteArrayInputStream
    *             could not be created.
    */
   public InputStream getInputStream() throws IOException {
      if (TLStylusFileSystem.DEBUG) {
         trace("getInputStream", "Entry, m_path == " + m_path);
      }

      // Loaded on first use and then cached. Every call returns a fresh stream over the same
      // bytes.
      if (m_results == null) {
         if (TLStylusFileSystem.DEBUG) {
            trace("getInputStream", "Retrieving an InputStream");
         }
         getResults();
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("getInputStream", "Exit, m_results == " + new String(m_results));
      }

      return new ByteArrayInputStream(m_results);
   }

   /**
    *  Get an OutputStream into the contents of this TLStylusFile.
    *
    *  @return An OutputStream into the contents of this TLStylusFile.
    *
    *  @exception IOException Thrown if the OutputStream cannot be created.
    */
   public OutputStream getOutputStream() throws IOException {
      if (TLStylusFileSystem.DEBUG) {
         trace("getOutputStream", "Entry");
      }

      // Nothing reaches the database until the returned stream is closed.
      return new TLStylusFileOutputStream(this);
   }

   /**
    *  Close this file.  There is nothing to do.
    */
   public void close() {
      if (TLStylusFileSystem.DEBUG) {
         trace("close", "Entry/Exit for " + super.toString());
      }
   }

   /**
    *  Get the name of this file.  This is not the "path name".  This is the
    *  name without any leading directory components.
    *
    *  @return The name of this file, or the empty string.
    */
   public String getName() {
      if (TLStylusFileSystem.DEBUG) {
         trace("getName", "Returning " + m_name);
      }

      return m_name;
   }

   /**
    *  Return the path used by this file.  In TLStylusFile, the path comes in
    *  3 types; a database file; a collection file, and a document within a
    *  collection.
    *<ul>
    *  <li> /   Root or "sub-scheme"
    *  <li> /db
    *  <li> /db/coll
    *  <li> /db/coll/document
    *</ul>
    *
    *  The path name may be prepended with an XQuery Bind String, e.g.:
    *
    *<ul>
    *  <li> tig://pubs
    *  <li> tig:///pubs/books
    *  <li> tig://localhost:4000/pubs/catalogs/catalog.xml
    *  <li> tig://dbhost.example/pubs:user:pwd@
    *</ul>
    *
    *   @return A String representation of the path of this file.
    */
   public String getPath() {
      if (TLStylusFileSystem.DEBUG) {
         trace("getPath", "m_path == " + m_path);
      }

      return m_path;
   }

   /**
    *  @return A long representation of the length of this file.
    */
   public long length() {
      return m_length;
   }

   /**
    *  Return true if this TLStylusFile is a "." or ".." file.  The TLStylusFile
    *  implementation must guarantee that these files will not occur.
    *
    *  @return false
    */
   public boolean isDots() {
      if (TLStylusFileSystem.DEBUG) {
         trace("isDots", "Returning false");
      }

      return false;
   }

   /**
    *  Return true if this TLStylusFile is a hidden file.  The TLStylusFile
    *  implementation must guarantee that these files will not occur.
    *
    *  @return false
    */
   public boolean isHidden() {
      if (TLStylusFileSystem.DEBUG) {
         trace("isHidden", "Returning false");
      }

      return false;
   }

   /**
    *  Return true if this TLStylusFile is a link file.  The TLStylusFile implementation
    *  must guarantee that these files will not occur.
    *
    *  @return false
    */
   public boolean isLink() {
      if (TLStylusFileSystem.DEBUG) {
         trace("isLink", "Returning false");
      }

      return false;
   }

   /**
    *  Extract a list of components of a path.
    *  @param path The path to parse.
    *  @return The path parts.
    */
   String[] parsePath(String path) {
      if (TLStylusFileSystem.DEBUG) {
         trace("parsePath",
            "path == " + path + ", m_fileType == " + m_fileType);
      }

      int start = 0;
      int end;

      if (path.startsWith("tig://")) {
         start = "tig://".length() + 1;    // Skip past the third slash.
      }
      else if (path.startsWith("/")) {
         while ((start < path.length()) && (path.charAt(start) == '/')) {
            start++;
         }
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("parsePath", "trimmed path == " + path);
      }

      // m_path has no leading slash, so for it start is 0. "pubs/books/a.xml" splits into "pubs",
      // "books" and "a.xml".
      end = path.indexOf("/", start);
      if (end == -1) {
         end = path.length();
      }

      String dbName = path.substring(start, end);
      String docId;
      String collectionName;
      String[] pathList;

      // The array length follows m_fileType, not the number of components in path: 1 for a
      // database, 2 for a collection, 3 otherwise.
      if (m_fileType == FILETYPE_DATABASE) {
         pathList = new String[] { dbName };
      }
      else {
         start = end + 1;

         end = path.indexOf("/", start);
         if (end == -1) {
            end = path.length();
         }

         collectionName = path.substring(start, end);

         if (m_fileType == FILETYPE_COLLECTION) {
            pathList = new String[] { dbName, collectionName, };
         }
         else {
            // Everything after the collection, including further slashes, becomes the document id.
            docId = path.substring(end + 1);
            pathList = new String[] { dbName, collectionName, docId };
         }
      }

      if (TLStylusFileSystem.DEBUG) {
         switch (m_fileType) {
         case FILETYPE_DATABASE:
            trace("parsePath", "dbName == " + pathList[0]);
            break;

         case FILETYPE_COLLECTION:
            trace("parsePath",
               "dbName == " + pathList[0] + ", collectionName == " +
               pathList[1]);

            break;

         case FILETYPE_DOCUMENT:
            trace("parsePath",
               "dbName == " + pathList[0] + ", collectionName == " +
               pathList[1] + ", documentId == " + pathList[2]);

            break;
         }
      }

      return pathList;
   }

   /**
    *  Determine the file type.  Used before constructor, so we don't know the
    *  file type yet.
    *
    *  @param path Path to the file.
    *
    *  @return The file type.
    *  @see #FILETYPE_ROOT
    *  @see #FILETYPE_DATABASE
    *  @see #FILETYPE_COLLECTION
    *  @see #FILETYPE_DOCUMENT
    */
   static int fileType(String path) {
      int fileType;

      // Unlike the constructor, this does not count slashes: any path without a trailing slash is
      // a document. Index 1 skips a leading slash, so "/pubs/" gives DATABASE and "/pubs/books/"
      // gives COLLECTION.
      if (path.endsWith("/")) {
         path = path.substring(0, path.length() - 1);

         if (TLStylusFileSystem.DEBUG) {
            trace("<init>", "trimmed path == " + path);
         }

         fileType =
            ((path.indexOf("/", 1) == -1)
               ? FILETYPE_DATABASE
               : FILETYPE_COLLECTION);
      }
      else {
         fileType = FILETYPE_DOCUMENT;
      }

      return fileType;
   }

   /**
    *  Extract the bind string from the specified URL.  It has the form:
    *
    *<ul>
    *  <li>host:port/dbName:userName:password@
    *</ul>
    *
    *  @param path The URL that contains a bind string.
    *
    *  @return A String that contains binding information.  If the argument
    *          is not a tig:// URL, the last used bind string is returned.
    */
   private static final String getBindString(String path) {
      if (TLStylusFileSystem.DEBUG) {
         trace("getBindString", "path == " + path);
      }

      String result;

      if (path.startsWith("tig://")) {
         int startIx = "tig://".length();
         int endIx = path.indexOf("/", startIx);
         result = path.substring(startIx, (endIx == -1 ? path.length() : endIx));
      }
      else {
         result = TLStylusFileSystem.lastBindString;
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("getBindString", "Returning " + result);
      }

      return result;
   }

   /**
    *  Extract the user name from the specified bind string: the text before
    *  the first ':' that precedes the '@'.
    *
    *  @param path The bind string that contains user information.
    *
    *  @return A String that contains the user name.
    */
   private static final String getUser(String path) {
      // Without an '@', or without a ':' before it, the result is empty. For "u:p@h" the result is "u".
      int ix0 = path.indexOf('@');
      int ix1 = (ix0 == -1) ? -1 : path.substring(0, ix0).indexOf(':');
      if (ix1 == -1) {
         return "";
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("getUser", "Returning \"" + path.substring(0, ix1) + "\"");
      }

      return path.substring(0, ix1);
   }

   /**
    *  Determine if this TLStylusFile exists.
    */
   boolean exists() {
      boolean exists = false;
      String xQuery;
      String[] pathList = parsePath(m_path);
      TLStylusFileSystem.StatementResult sResult = null;

      try {
         switch (m_fileType) {
         // The root never counts as existing, and no query is run for it.
         case FILETYPE_ROOT:
            xQuery = "";
            sResult = null;
            break;

         case FILETYPE_DATABASE:
            xQuery = "tig:list-databases()//tig:name[string() = \"" +
               quoteLiteral(pathList[0]) +   // DB name
               "\"]";

            sResult = TLStylusFileSystem.execute(m_bindString, xQuery, null);
            // The query returns matching name elements, so any row means the database exists.
            exists = ((sResult.m_resultSet != null) && (sResult.m_resultSet.next()));
            break;

         case FILETYPE_COLLECTION:
            xQuery = "tig:list-collections()" +
               "/tig:collection-descriptor" +
               "[@parent-database=\"" + quoteLiteral(pathList[0]) +  // DB name
               "\"]" +
               "/tig:name[string() = \"" + quoteLiteral(pathList[1]) +    // Collection name
               "\"]";

            sResult = TLStylusFileSystem.execute(m_bindString, xQuery, null);
            exists = ((sResult.m_resultSet != null) && (sResult.m_resultSet.next()));
            break;

         case FILETYPE_DOCUMENT:
            xQuery = "document-exists(\"tig:///" +
               quoteLiteral(pathList[0]) + "/" +    // DB name
               quoteLiteral(pathList[1]) + "/" +    // Collection name
               quoteLiteral(pathList[2]) +          // Document name
               "\")";

            sResult = TLStylusFileSystem.execute(m_bindString, xQuery, null);
            // document-exists returns a boolean, so the value must be read, not just the presence
            // of a row.
            exists = ((sResult.m_resultSet != null) &&
               (sResult.m_resultSet.next()) && (sResult.m_resultSet.getBoolean()));

            break;

          default:
              xQuery = "";
              sResult = null;
              break;
         }

         if (TLStylusFileSystem.DEBUG) {
            trace("exists", "xQuery == " + xQuery);
         }
      }
      catch (XQLException xqlE) {
         // A failed query leaves exists false.
         if (TLStylusFileSystem.DEBUG) {
            xqlE.printStackTrace();
         }
      }
      finally {
         TLStylusFileSystem.cleanupQuery(sResult);
      }

      if (TLStylusFileSystem.DEBUG) {
         trace("exists", "Returning " + exists + " for " + super.toString());
      }

      // Recorded so that a later update chooses replace or insert.
      m_existed = exists;
      return exists;
   }

   /**
    *  Get the path extracted from a tig: URL.
    *
    *  @param path The tig: URL to parse.
    *
    *  @return The path part of the argument. This will start with a leading
    *          '/'.
    */
   private static final String getPath(String path) {
      if (TLStylusFileSystem.DEBUG) {
         trace("getPath", "path == " + path);
      }

      assert path.startsWith("tig") : "TLStylusFile::getPath(): Path does not start with tig";

      // Path should be of the form:
      //    tig://{a} /dbName/collName/docName
      // or
      //    tig:///dbName/collName/docName
      // {a} := {hostname}[:{port}][/uis/]
      int slashIx = path.indexOf("/", "tig://".length());
      path = (slashIx == -1 ? "/" : path.substring(slashIx));

      if (TLStylusFileSystem.DEBUG) {
         trace("getPath", "Exit, returning " + path);
      }

      return path;
   }

   /**
    *  Execute an XQuery and read the results.
    */
   private final void getResults() throws IOException {
      TLStylusFileSystem.StatementResult sResult = null;

      try {
         String xQuery = "doc(\"tig:///" + quoteLiteral(m_path) + "\")";
         sResult = TLStylusFileSystem.execute(m_bindString, xQuery, null);
         // Without a result set, m_results stays null.
         if (sResult != null) {
            buildResults(sResult.m_resultSet);
         }
      }
      catch (XQLException xqlE) {
         throw new IOException(xqlE.getMessage());
      }
      finally {
         TLStylusFileSystem.cleanupQuery(sResult);
      }
   }

   /**
    *  Extract the results of an XQuery and put them in m_results.
    *
    *  @param resultSet The xql results from a tig: URL query.
    */
   private final void buildResults(ResultSet resultSet)
      throws IOException, XQLException {
      // Only the first result is used.
      m_results =
         (resultSet.next() ?
            StreamHelper.copy(resultSet.getBinaryStream()) : EMPTY_BYTES);

      // Replaces the -1 "unknown" length set by the constructor. A query with no rows yields empty
      // content and length 0.
      m_length = m_results.length;
   }

   /**
    * Get a list of databases, collections, or documents.
    */
   TLStylusFile[] listFilesInternal(String xQuery) {
      if (TLStylusFileSystem.DEBUG) {
         trace("listFilesInternal", "xQuery == " + xQuery);
      }

      ArrayList dirContents = new ArrayList();
      // Children are one level below this file: root to databases, databases to collections, and
      // collections to documents.
      int nextFileType = m_fileType + 1;
      boolean isDir = (nextFileType != FILETYPE_DOCUMENT ? true : false);
      // Directory children get a trailing slash so that their constructor takes the directory
      // branch. Without it, a name containing no '/' would be typed as a database.
      String slash = (isDir ? "/" : "");
      TLStylusFileSystem.StatementResult sResult = null;

      try {
         sResult = TLStylusFileSystem.execute(m_bindString, xQuery, null);
         if (sResult.m_resultSet != null) {
            while (sResult.m_resultSet.next()) {
               String name = sResult.m_resultSet.getString();
               // Collection listings return document URIs, so only the last component is kept.
               if (name.startsWith("tig")) {
                  name = name.substring(name.lastIndexOf("/") + 1);
               }
               String path = ("tig://" + m_bindString +
                  "/" + m_path + "/" + name + slash);

               if (TLStylusFileSystem.DEBUG) {
                  trace("listFilesInternal",
                     "path == " + path + ", name == " + name);
               }
               dirContents.add(new TLStylusFile(path));
            }
         }
      }
      catch (XQLException xqlE) {
         if (TLStylusFileSystem.DEBUG) {
            xqlE.printStackTrace();
         }

         // Any failure discards entries already read and yields an empty list.
         return EMPTY_FILES;
      }
      finally {
         TLStylusFileSystem.cleanupQuery(sResult);
      }

      return (TLStylusFile[]) dirContents.toArray(
         new TLStylusFile[dirContents.size()]);
   }

   /**
    *  Escape a value for use inside a double-quoted XQuery string literal.
    */
   private static String quoteLiteral(String value) {
      // Values are placed inside double-quoted literals, so only '&' and '"' need escaping. For
      // example a"b&c becomes a&quot;b&amp;c. Apostrophes are left as they are.
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (c == '&') {
            sb.append("&amp;");
         }
         else if (c == '"') {
            sb.append("&quot;");
         }
         else {
            sb.append(c);
         }
      }
      return sb.toString();
   }

   private static void trace(String method, String message) {
      // Adds "()" unless the name already ends with ')': "exists" is shown as "exists()".
      if (!method.endsWith(")")) {
         method = method + "()";
      }

      System.out.println(CLASS_NAME + "::" + method + ": " + message);
   }
}
