// Stand-in for the Castor descriptor of the UnambiguousPunctuation data object (outside library).
package com.drabenix.server.dataobjects;

import com.drabenix.tlapi.boa.dataobjects.DataObjectDescriptor;

/**
 * Castor descriptor of {@link UnambiguousPunctuation}: introspection, matching elements in any namespace.
 */
public class UnambiguousPunctuationDescriptor extends DataObjectDescriptor {
    public UnambiguousPunctuationDescriptor() {
        super(UnambiguousPunctuation.class, null, null);
    }
}
