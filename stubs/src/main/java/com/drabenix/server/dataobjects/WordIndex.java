// Stand-in for the server's word list data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.io.Writer;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A full-text word list: &lt;word-index&gt; with name, inclusive, minimum-word-length, case-insensitive,
 * word-list (one element per word) and unambiguous-punctuation.
 */
public class WordIndex {
    private String _name;
    private boolean _inclusive;
    private int _minimumWordLength;
    private boolean _caseInsensitive;
    private String[] _wordList;
    private UnambiguousPunctuation _unambiguousPunctuation = new UnambiguousPunctuation();

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public boolean getInclusive() {
        return _inclusive;
    }

    public void setInclusive(boolean value) {
        _inclusive = value;
    }

    public int getMinimumWordLength() {
        return _minimumWordLength;
    }

    public void setMinimumWordLength(int value) {
        _minimumWordLength = value;
    }

    public boolean getCaseInsensitive() {
        return _caseInsensitive;
    }

    public void setCaseInsensitive(boolean value) {
        _caseInsensitive = value;
    }

    public String[] getWordList() {
        return _wordList;
    }

    public void setWordList(String[] value) {
        _wordList = value;
    }

    public UnambiguousPunctuation getUnambiguousPunctuation() {
        return _unambiguousPunctuation;
    }

    public void setUnambiguousPunctuation(UnambiguousPunctuation value) {
        _unambiguousPunctuation = value;
    }

    /**
     * Writes this word list as XML.
     */
    public void marshal(Writer out) throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }
}
