// Stand-in for the product's error class boa.GroupPermissionSaveException (outside library).
package com.drabenix.error.boa;

public class GroupPermissionSaveException extends com.drabenix.error.TLException {
    public GroupPermissionSaveException(Throwable cause) {
        super(cause);
    }
}
