// Stand-in for the server's access level type (outside library): only a return type in the first commit's test double.
package com.drabenix.server.dataobjects.types;

public class AccessLevel {
}
