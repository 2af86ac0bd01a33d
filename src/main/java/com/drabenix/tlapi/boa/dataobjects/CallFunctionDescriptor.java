package com.drabenix.tlapi.boa.dataobjects;

/**
 * Castor descriptor of {@link CallFunction}: introspection, matching elements in any namespace.
 */
public class CallFunctionDescriptor extends DataObjectDescriptor {
    public CallFunctionDescriptor() {
        super(CallFunction.class, null, null);
    }
}
