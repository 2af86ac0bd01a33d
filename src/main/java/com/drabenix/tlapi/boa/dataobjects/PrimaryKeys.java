/*
 * Wrapper holding a single PotentialPrimaryKeyColumns list, which mirrors the nested element; the
 * reference is stored as given.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * The candidate key columns of an SQL table: &lt;primary-keys&gt;&lt;potential-primary-key-columns&gt;&lt;column .../&gt;...&lt;/potential-primary-key-columns&gt;&lt;/primary-keys&gt;.
 */
public class PrimaryKeys {
    private PotentialPrimaryKeyColumns _potentialPrimaryKeyColumns;

    /**
     * Null until set, so callers check for null before they read the columns.
     */
    public PotentialPrimaryKeyColumns getPotentialPrimaryKeyColumns() {
        return _potentialPrimaryKeyColumns;
    }

    public void setPotentialPrimaryKeyColumns(PotentialPrimaryKeyColumns value) {
        _potentialPrimaryKeyColumns = value;
    }
}
