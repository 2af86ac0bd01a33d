package com.drabenix.tlapi.boa;

/**
 * WordList is a full-text word list.
 *
 * @see BusinessObject
 */
public interface WordList extends BusinessObject {
    public boolean isInclusive();
    public int getMinimumWordLength();
    public boolean isCaseSensitive();
    public String[] getWords();
    public String getDelimiters();
    public boolean isSpaceDelimiter();
}
