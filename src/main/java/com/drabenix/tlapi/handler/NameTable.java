package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;

/** A class to cache information about names that occur on the document
 * stream. */
public class NameTable {

  /** The cached references to namespace URI and local name references. */
  protected ByteArrayReference[] m_names;

  /** Create the names cache. */
  NameTable() {
    super();
    // Two slots per id: the even slot holds the namespace URI and the odd slot holds the local
    // name.
    m_names = new ByteArrayReference[SIZE_INCREMENT];
  }

  /** Add a name to the cache. This simply copies the name, not checking
   * for its existence. */
  void add(final int uniqueId,
           final ByteArrayReference namespaceURI,
           final ByteArrayReference localName) {
    assert uniqueId >= 0 : "NameTable::add(): uniqueId is negative.";
    assert localName != null : "NameTable::add(): localName is null.";
    // For example, uniqueId 5 uses slots 10 and 11.
    int index = uniqueId << 1;
    if (index >= m_names.length) {
      // Grows so both slots fit, and by at least SIZE_INCREMENT. With length 32 and uniqueId 40,
      // index is 80 and the new length is max(82, 64) = 82.
      ByteArrayReference[] newNames = new ByteArrayReference[
                                      Math.max(index + 2,
                                             m_names.length + SIZE_INCREMENT)];
      System.arraycopy(m_names,
                       0,
                       newNames,
                       0,
                       m_names.length);
      m_names = newNames;
    }
    // Each uniqueId may be added only once.
    assert m_names[index] == null && m_names[index + 1] == null :
        "NameTable::add(): index already occupied.";
    // A null namespace URI is stored as null.
    m_names[index] = namespaceURI != null ? namespaceURI.copy(true) : null;
    m_names[index + 1] = localName.copy(true);
  }

  /** Get the namespace URI from the cached objects. */
  public final ByteArrayReference getNamespaceURI(final int uniqueId) {
    assert uniqueId >= 0 && (uniqueId << 1) < m_names.length :
        "NameTable::getNamespaceURI(): uniqueId out of range.";
    // Returns null for a name without a namespace URI or for an id never added.
    return m_names[uniqueId << 1];
  }

  /** Get the local name from the cached objects. */
  public final ByteArrayReference getLocalName(final int uniqueId) {
    assert uniqueId >= 0 && ((uniqueId << 1) + 1) < m_names.length :
        "NameTable::getNamespaceURI(): uniqueId out of range.";
    return m_names[(uniqueId << 1) + 1];
  }

  /** The increment by which to grow the size of member arrays. */
  protected static final int SIZE_INCREMENT = 32;
}
