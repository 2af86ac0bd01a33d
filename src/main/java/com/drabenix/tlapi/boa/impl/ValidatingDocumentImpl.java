/*
 * Read-only business object for a validating document. It holds an id, URI and creation time fixed
 * at construction, and fetches its content through the DataManager given to the base class.
 * Setting the data object, updating and deleting all do nothing.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.InputStream;

final public class ValidatingDocumentImpl extends AbstractImpl implements ValidatingDocument {
  private final String m_id;
  private final String m_uri;
  private final String m_createTime;

  ValidatingDocumentImpl(final String validatingDocumentID, final String documentURI, final DataManager dataManager, final String createTime) {
    super(validatingDocumentID, dataManager);
    m_id = validatingDocumentID;
    m_uri = documentURI;
    m_createTime = createTime;
  }

  final public InputStream getValidatingDocumentAsStream() throws BusinessObjectException {
    return getDataManager().loadValidatingDocument(this);
  }

  final public void setDataObject(final Object dataObject) {
    // can't set the data object
  }

  final public String getDocumentURI() {
    return m_uri;
  }

  final public int getVersion() {
    // The id string doubles as the version number, so an id of "3" gives version 3 and a
    // non-numeric id makes this throw NumberFormatException.
    return Integer.parseInt(m_id);
  }

  final public void update() {
    // can't be updated
  }

  final public void delete() {
    // can't be deleted
  }

  final public String getCreateTime() {
    return m_createTime;
  }
}
