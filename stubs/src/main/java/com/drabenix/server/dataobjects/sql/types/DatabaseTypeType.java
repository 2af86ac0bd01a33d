// Stand-in for the server's SQL database type enumeration (outside library): ORACLE, SQLSERVER, DB2, MYSQL.
package com.drabenix.server.dataobjects.sql.types;

public final class DatabaseTypeType {
    public static final DatabaseTypeType ORACLE = new DatabaseTypeType("ORACLE");
    public static final DatabaseTypeType SQLSERVER = new DatabaseTypeType("SQLSERVER");
    public static final DatabaseTypeType DB2 = new DatabaseTypeType("DB2");
    public static final DatabaseTypeType MYSQL = new DatabaseTypeType("MYSQL");

    private static final DatabaseTypeType[] VALUES = {ORACLE, SQLSERVER, DB2, MYSQL};

    private final String m_value;

    private DatabaseTypeType(String value) {
        m_value = value;
    }

    /** The constant with this name; any other text is an IllegalArgumentException. */
    public static DatabaseTypeType valueOf(String value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].m_value.equals(value)) {
                return VALUES[i];
            }
        }
        throw new IllegalArgumentException(value + " is not a valid DatabaseTypeType");
    }

    public String toString() {
        return m_value;
    }
}
