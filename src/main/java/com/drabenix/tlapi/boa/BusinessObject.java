package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * BusinessObject is the root of every object of the business-object API: it has an
 * identifier and a description, can be saved, deleted and reloaded, and carries the
 * warnings of its last operation.
 */
public interface BusinessObject {
    public String getId();
    public String getDescription() throws BusinessObjectException;
    public void setDescription(String description) throws BusinessObjectException;
    public void update() throws BusinessObjectException;
    public void delete() throws BusinessObjectException;
    public void refresh() throws BusinessObjectException;
    public void setWarning(BusinessObjectWarning warning);
    public BusinessObjectWarning getFirstWarning();
    public boolean hasWarnings();
}
