// Stand-in for the server's data source instance data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * The configuration of a data source; the subclasses carry that of native and SQL data sources.
 */
public class InstanceData {
}
