/*
 * Shared integer codes, operation name strings and fixed values used by the data manager layer.
 * The list codes select what loadList returns, as in CollectionProxy.getAllDocuments passing
 * DOCUMENT_LIST. Every field is implicitly public, static and final. FULLTEXT_LANGUAGES is a
 * shared list that can be filled only once and rejects later additions and removals.
 */
package com.drabenix.tlapi.boa.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface DataManagerConstants
{
	/**
	 * A negative value, set apart from the positive list codes.
	 */
	int ERROR_GENERAL_EXCEPTION = -1;
	/**
	 * List-type codes run from 1 to 17 with no gaps, and each value is distinct.
	 */
	int USER_LIST = 1;
	int GROUP_LIST = 2;
	int DATABASE_LIST = 3;
	int ADAPTER_LIST = 4;
	int DATASOURCE_LIST = 5;
	int COLLECTION_BY_DATABASE_LIST = 6;
	int VALIDATINGDOCUMENT_LIST = 7;
	int DOCUMENT_LIST = 8;
	int LOCK_LIST = 9;
	int SESSION_LIST = 10;
	int TRANSACTION_LIST = 11;
	int LOG_LIST = 12;
	int PATHALIAS_LIST = 13;
	int FEATURE_LIST = 14;
	int GROUP_MEMBERSHIP_LIST = 15;
	int COLLECTION_BY_DATASOURCE_LIST = 16;
	int COLLECTION_LIST = 17;

	/**
	 * Transaction action codes run from 0 to 3 and reuse numbers also used by the list codes, so
	 * context decides which set applies.
	 */
	int BEGIN_TRANSACTION = 0;
	int COMMIT_TRANSACTION = 1;
	int ROLLBACK_TRANSACTION = 2;
	int ABORT_TRANSACTION = 3;

	/**
	 * Prefix for relative resource URIs; UI_ADMIN_COLLECTION builds on the same scheme.
	 */
	String RELATIVE_URI_PREFIX = "tig:///";

	/**
	 * Operation names are lowercase and hyphenated, and each string value is distinct.
	 */
	String INSERT_DOCUMENT = "insert-document";
	String INSERT_DOCUMENT_VALIDATE = "insert-document-validate";
	String INSERT_DOCUMENTS = "insert-documents";
	String INSERT_DOCUMENTS_VALIDATE = "insert-documents-validate";
	String INSERT_BINARY_DOCUMENT = "insert-binary-document";
	String INSERT_BINARY_DOCUMENTS = "insert-binary-documents";
	String REPLACE_DOCUMENT = "replace-document";
	String REPLACE_DOCUMENT_VALIDATE = "replace-document-validate";
	String REPLACE_DOCUMENTS = "replace-documents";
	String REPLACE_DOCUMENTS_VALIDATE = "replace-documents-validate";
	String REPLACE_BINARY_DOCUMENT = "replace-binary-document";
	String REPLACE_BINARY_DOCUMENTS = "replace-binary-documents";
	String READ_DOCUMENT = "read-document";
	String READ_DOCUMENTS = "read-documents";
	String READ_DOCUMENT_STREAMS = "read-document_streams";
	String READ_BINARY_DOCUMENT = "read-binary-document";
	String READ_BINARY_DOCUMENTS = "read-binary-documents";
	String DELETE_DOCUMENT = "delete-document";
	String DELETE_DOCUMENTS = "delete-documents";
	String DELETE_ALL_DOCUMENTS = "delete-all-documents";
	String CONTAINS_DOCUMENT = "contains-document";
	String READ_USER = "read-user";
	String CREATE_USER = "create-user";
	String ALTER_USER = "alter-user";
	String ADD_GROUP_TO_USER = "add-group-to-user";
	String REMOVE_GROUP_FROM_USER = "remove-group-from-user";
	String READ_GROUP = "read-group";
	String ALTER_GROUP = "alter-group";
	String DROP_USER = "drop-user";
	String CREATE_GROUP = "create-group";
	String DROP_GROUP = "drop-group";
	String LIST_ACTIVE_SESSIONS = "list-active-sessions";
	String LIST_TRANSACTIONS = "list-transactions";
	String READ_TRANSACTION = "read-transaction";
	String READ_SESSION = "read-session";
	String KILL_ACTIVE_SESSION = "kill-active-session";
	String KILL_ACTIVE_SESSIONS = "kill-active-sessions";
	String CREATE_EMPTY_COLLECTION = "create-empty-collection";
	String CREATE_COLLECTION_FROM_DOCUMENT = "create-collection-from-document";
	String CREATE_COLLECTION_FROM_SCHEMA = "create-collection-from-schema";
	String CREATE_COLLECTION_FROM_DTD = "create-collection-from-dtd";
	String FULLTEXT_CREATE_INDEX = "fulltext-create-index";
	String FULLTEXT_LIST_LANGS = "fulltext-list-languages";
	String FULLTEXT_ATTRIBUTES_BY_COLLECTION = "fulltext-attributes-by-collection";
	String FULLTEXT_DROP_INDEX = "fulltext-drop-index";
	String READ_COLLECTION = "read-collection";
	String COUNT_DOCUMENTS = "count-documents";
	String UPDATE_COLLECTION_CONFIGURATION = "update-collection-configuration";
	String DELETE_COLLECTION = "delete-collection";
	String LIST_COLLECTIONS_BY_DATABASE = "list-collections-by-database";
	String LIST_COLLECTIONS_BY_DATASOURCE = "list-collections-by-datasource";
	String READ_DATABASE = "read-database";
	String CREATE_DATABASE = "create-database";
	String DELETE_DATABASE = "delete-database";
	String UPDATE_DATABASE = "update-database";
	String READ_DATASOURCE = "read-datasource";
	String CREATE_DATASOURCE = "create-datasource";
	String DELETE_DATASOURCE = "delete-datasource";
	String UPDATE_DATASOURCE = "update-datasource";
	/**
	 * The value uses "xsd" where the constant name says SCHEMA.
	 */
	String ADD_VALIDATING_SCHEMA = "add-validating-xsd";
	String ADD_VALIDATING_DTD = "add-validating-dtd";
	String ENABLE_VALIDATION = "enable-validation";
	String DISABLE_VALIDATION = "disable-validation";
	String LIST_USERS = "list-users";
	String LIST_LOCKS = "list-locks";
	String LIST_USERS_IN_GROUP = "list-users-in-group";
	String LIST_GROUPS = "list-groups";
	String CREATE_PATH_ALIAS = "create-path-alias";
	String UPDATE_PATH_ALIAS = "update-path-alias";
	String READ_PATH_ALIAS = "read-path-alias";
	String DELETE_PATH_ALIAS = "delete-path-alias";
	String LIST_PATH_ALIASES = "list-path-aliases";
	String LIST_DATABASES = "list-databases";
	String READ_CONFIGURATION_SETTINGS = "read-configuration-settings";
	String UPDATE_CONFIGURATION_SETTINGS = "update-configuration-settings";
	/**
	 * The value hyphenates "data-sources" even though the constant name does not split the word.
	 */
	String LIST_DATASOURCES = "list-data-sources";
	String LIST_ADAPTERS = "list-adapters";
	String READ_ADAPTER = "read-adapter";
	String LIST_DOCUMENTS = "list-documents";
	String READ_AUDIT_LOG = "read-audit-log";
	String READ_TRACE_LOG = "read-trace-log";
	String CLEAR_AUDIT_LOG = "clear-audit-log";
	String CLEAR_TRACE_LOG = "clear-trace-log";
	String UPDATE_PERMISSIONS_BY_GROUP = "update-permissions-by-group";
	String TERMINATE_TRANSACTION = "terminate-transaction";
	/**
	 * Names for replication operations.
	 */
	String READ_REPLICATION_INFO = "read-replication-info";
	String READ_REPLICATION_STATUS = "read-replication-status";
	String READ_REPLICATION_ROLE = "read-replication-role";
	String READ_REPLICATION_RELATIONSHIPS = "read-replication-relationships";
	String LIST_REPLICATION_VENDORS = "list-replication-vendors";
	String UPDATE_REPLICATION_INFO = "update-replication-info";
	String ENABLE_REPLICATION = "enable-replication";
	String DISABLE_REPLICATION = "disable-replication";
	String READ_DBDIAGRAM = "read-dbdiagram";
	String READ_XQVERSION = "read-xquery-version";
	/**
	 * Names for registering, listing and removing Java functions and stored procedures.
	 */
	String LIST_JAVAFUNCTIONS = "list-java-functions";
	String REGISTER_JAVAFUNCTION = "register-java-function";
	String UNREGISTER_JAVAFUNCTIONS = "unregister-java-functions";
	String LIST_STOREDPROCEDURES = "list-storedprocs";
	String SAVE_STOREDPROCEDURE = "save-storedproc";
	String DELETE_STOREDPROCEDURE = "delete-storedproc";
	
	/**
	 * Extends the same scheme as RELATIVE_URI_PREFIX with an admin UI path.
	 */
	String UI_ADMIN_COLLECTION = "tig:///admin/ui/";

	/**
	 * Evaluates to 90000.
	 */
	long CONNECTION_TIMEOUT = 1000 * 90;

	/**
	 * Status strings for success and failure.
	 */
	String SUCCESS = "success";
	String FAILURE = "failure";

	/**
	 * String form of true for places that compare text values.
	 */
	String TRUE_AS_STRING = "true";

	/**
	 * Process type codes from 0 to 2.
	 */
	int PROCESS_DOCUMENT_LIST = 0;
	int PROCESS_BULK_QUERY = 1;
	int PROCESS_BULK_QUERY_STREAM = 2;
	/**
	 * Holds the three process codes in order, so each code equals its own index.
	 */
	int[] PROCESS_TYPES = new int[] { PROCESS_DOCUMENT_LIST, PROCESS_BULK_QUERY, PROCESS_BULK_QUERY_STREAM };

	/**
	 * A shared, application-wide list: single adds and removals throw, and only the first bulk
	 * fill is accepted.
	 */
	@SuppressWarnings("serial")
	List FULLTEXT_LANGUAGES = new ArrayList(){

		// Becomes true on the first bulk fill and never resets.
		private boolean isInitialized;

		// Both removal overloads throw without changing the list.
		public boolean remove(Object o)
		{
			throw new UnsupportedOperationException();
		}

		public boolean removeAll(Collection c)
		{
			throw new UnsupportedOperationException();
		}

		// may be filled only once
		public boolean addAll(Collection c)
		{
			if (isInitialized)
			{
				throw new UnsupportedOperationException();
			}
			// Set before the copy, so even an empty first fill counts and any later fill throws.
			isInitialized = true;
			return super.addAll(c);
		}
		

		// Single-element adds always throw, so bulk fill is the only way in.
		public boolean add(Object element) {
			throw new UnsupportedOperationException();
		}
		
		// Ignores the index and appends through addAll(c), so this call also uses up the single
		// allowed fill.
		public boolean addAll(int index, Collection c) {
			return addAll(c);
		}
	};
}
