// Stand-in for the connector's query option constants (outside library): a marker that the option factories implement.
package com.drabenix.connector.jca;

public interface QueryOptionConstants {
}
