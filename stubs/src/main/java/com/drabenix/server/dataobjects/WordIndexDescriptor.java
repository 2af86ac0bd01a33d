// Stand-in for the Castor descriptor of the WordIndex data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link WordIndex}: introspection, matching elements in any namespace.
 */
public class WordIndexDescriptor extends DataObjectDescriptor {
    public WordIndexDescriptor() {
        super(WordIndex.class, null, null);
    }
}
