// Stand-in for the server's validating documents data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

/**
 * The URIs of the schemas and DTDs that validate a collection.
 */
public class ValidatingDocuments {
    private final ArrayList _validationDocumentUriList = new ArrayList();

    public String[] getValidationDocumentUri() {
        return (String[]) _validationDocumentUriList.toArray(new String[_validationDocumentUriList.size()]);
    }

    public int getValidationDocumentUriCount() {
        return _validationDocumentUriList.size();
    }

    public void addValidationDocumentUri(String value) {
        _validationDocumentUriList.add(value);
    }
}
