package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * A DataSource that stores its collections natively, under a path alias.
 *
 * @see DataSource
 */
public interface NativeDataSource extends DataSource {
    public PathAlias getPathAlias() throws BusinessObjectException;
}
