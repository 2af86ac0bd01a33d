// Stand-in for the Castor descriptor of the ValidatingDocuments data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link ValidatingDocuments}: introspection, matching elements in any namespace.
 */
public class ValidatingDocumentsDescriptor extends DataObjectDescriptor {
    public ValidatingDocumentsDescriptor() {
        super(ValidatingDocuments.class, null, null);
    }
}
