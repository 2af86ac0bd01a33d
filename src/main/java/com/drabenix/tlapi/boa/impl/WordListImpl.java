/*
 * Wraps a WordIndex descriptor as a word list business object: the constructor creates a fresh
 * descriptor, setData fills it, and the getters read back from it. Delimiters are stored in the
 * descriptor's unambiguous punctuation as one-character entries, and a single-space entry stands
 * for the space-delimiter flag. getDelimiters rebuilds both the delimiter string and that flag
 * from the punctuation and caches them until setDataObject clears the cache.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

final public class WordListImpl extends AbstractImpl implements WordList {
  private WordIndex m_descriptor;
  private String m_delimiters;
  private boolean m_isSpaceDelimiter;

  public WordListImpl(final String name) throws BusinessObjectException {
    super(name, null);
    // This must run before setName because it is what assigns m_descriptor.
    setDataObject(DataObjectFactory.createWordList());
    m_descriptor.setName(name);
  }

  public void setData(final boolean isInclusive, final String minimumWordLength, final boolean isCaseSensitive, final String[] words, final String wordDelimiters, final boolean spaceIsDelimiter) {
    m_descriptor.setInclusive(isInclusive);
    // The minimum length arrives as text; non-numeric input makes parseInt throw
    // NumberFormatException before the later fields are set.
    m_descriptor.setMinimumWordLength(Integer.parseInt(minimumWordLength));
    m_descriptor.setCaseInsensitive(!isCaseSensitive);
    m_descriptor.setWordList(words);
    m_delimiters = wordDelimiters;
    // One reused array turns each character into a one-character string, so a delimiter string
    // ",;" adds "," and then ";" as separate punctuation entries.
    final char[] chars = new char[1];
    for (int i = 0; i < wordDelimiters.length(); i++) {
      chars[0] = wordDelimiters.charAt(i);
      m_descriptor.getUnambiguousPunctuation().addPunctuation(new String(chars));
    }
    m_isSpaceDelimiter = spaceIsDelimiter;
    if (m_isSpaceDelimiter) {
      chars[0] = ' ';
      m_descriptor.getUnambiguousPunctuation().addPunctuation(new String(chars));
    }
  }

  final public void setDataObject(final Object dataObject) {
    m_descriptor = (WordIndex)dataObject;
    // Nulling the cached string makes getDelimiters and isSpaceDelimiter re-derive both values
    // from the new descriptor on their next call.
    m_delimiters = null;
  }

  final public Object getDataObject() {
    return m_descriptor;
  }

  final public boolean isInclusive() {
    return m_descriptor.getInclusive();
  }

  final public int getMinimumWordLength() {
    return m_descriptor.getMinimumWordLength();
  }

  final public boolean isCaseSensitive() {
    return !m_descriptor.getCaseInsensitive();
  }

  final public String[] getWords() {
    return m_descriptor.getWordList();
  }

  final public String getDelimiters() {
    // A space entry sets the flag and is kept out of the string, so punctuation [",", " ", ";"]
    // yields ",;" with the space flag true.
    if (m_delimiters == null) {
      m_isSpaceDelimiter = false;
      final String[] list = m_descriptor.getUnambiguousPunctuation().getPunctuation();
      final StringBuffer buff = new StringBuffer();
      for (int i = 0; i < list.length; i++) {
        if (list[i].equals(" "))
          m_isSpaceDelimiter = true;
        else
          buff.append(list[i]);
      }
      m_delimiters = buff.toString();
    }

    return m_delimiters;
  }

  final public boolean isSpaceDelimiter() {
    // Forces the derivation first, so the flag reflects the descriptor even before getDelimiters
    // has been called.
    if (m_delimiters == null)
      getDelimiters();
    return m_isSpaceDelimiter;
  }

  final public void update() throws BusinessObjectException {
    // word lists cannot be updated
    throw new UnsupportedOperationException("WordList cannot be updated");
  }

  final public void delete() throws BusinessObjectException {
    // word lists cannot be deleted
    throw new UnsupportedOperationException("Word lists cannot be deleted");
  }

}
