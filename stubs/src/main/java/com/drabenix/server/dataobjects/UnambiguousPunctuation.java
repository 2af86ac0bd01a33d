// Stand-in for the server's word list punctuation data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

/**
 * The delimiter characters of a word list, one per punctuation element.
 */
public class UnambiguousPunctuation {
    private final ArrayList _punctuationList = new ArrayList();

    public String[] getPunctuation() {
        return (String[]) _punctuationList.toArray(new String[_punctuationList.size()]);
    }

    public void addPunctuation(String value) {
        _punctuationList.add(value);
    }
}
