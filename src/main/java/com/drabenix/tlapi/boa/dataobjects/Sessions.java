/*
 * Keeps the session entries of a sessions list in the order addSession receives them and hands
 * them back as an array.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of sessions: &lt;sessions&gt;&lt;session .../&gt;...&lt;/sessions&gt;.
 */
public class Sessions {
    private final ArrayList _sessionList = new ArrayList();

    public Session[] getSession() {
        // Each call builds a new array, so writing into its slots leaves the list unchanged.
        return (Session[]) _sessionList.toArray(new Session[_sessionList.size()]);
    }

    public void addSession(Session value) {
        _sessionList.add(value);
    }
}
