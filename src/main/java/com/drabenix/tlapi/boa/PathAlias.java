package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * PathAlias names a directory of the server's file system.
 *
 * @see BusinessObject
 */
public interface PathAlias extends BusinessObject {
    public String getPath() throws BusinessObjectException;
    public void setPath(String path) throws BusinessObjectException;
}
