package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Properties;

/**
 * This interface controls access rights.
 *
 * @see Server
 */
public interface Securable {
    /**
     * The access level values contain spaces and must be compared exactly with equals.
     */
    public final String ACCESS_LEVEL_NORMAL = "Normal Security";
    public final String ACCESS_LEVEL_READ_ONLY = "Read Only";
    public final String ACCESS_LEVEL_ADMIN_LOCK = "Admin Lock";

    /**
     * Permission names follow Action_Target; Create exists only for collections and documents, not
     * for databases.
     */
    public final String READ_DATABASE_PERMISSION = "Read_Database";
    public final String UPDATE_DATABASE_PERMISSION = "Update_Database";
    public final String DELETE_DATABASE_PERMISSION = "Delete_Database";

    public final String CREATE_COLLECTION_PERMISSION = "Create_Collection";
    public final String READ_COLLECTION_PERMISSION = "Read_Collection";
    public final String UPDATE_COLLECTION_PERMISSION = "Update_Collection";
    public final String DELETE_COLLECTION_PERMISSION = "Delete_Collection";

    public final String CREATE_DOCUMENT_PERMISSION = "Create_Document";
    public final String READ_DOCUMENT_PERMISSION = "Read_Document";
    public final String UPDATE_DOCUMENT_PERMISSION = "Update_Document";
    public final String DELETE_DOCUMENT_PERMISSION = "Delete_Document";

    /**
     * Returns the permissions of a group.
     * @param groupId String
     * @return Properties           the permissions of the group
     * @throws BusinessObjectException
     */
    public Properties getPermissionsByGroup(String groupId)
    throws BusinessObjectException;

    /**
     * Updates the permissions of a group.
     * @param groupId String
     * @param permissions Properties
     * @throws BusinessObjectException
     */
    public void updatePermissionsByGroup(String groupId, Properties permissions)
    throws BusinessObjectException;
}
