// Stand-in for the server's user password data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects;

/**
 * A user's password: &lt;password&gt;text&lt;/password&gt;.
 */
public class Password {
    private String _content;

    public String getContent() {
        return _content;
    }

    public void setContent(String value) {
        _content = value;
    }
}
