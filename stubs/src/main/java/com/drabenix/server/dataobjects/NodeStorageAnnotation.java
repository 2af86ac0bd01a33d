// Stand-in for the server's node storage data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * How a node is stored; the subclasses carry the native and SQL details.
 */
public class NodeStorageAnnotation {
}
