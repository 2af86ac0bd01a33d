// Stand-in for the product's query context (outside library): the variable bindings and input streams of a query, and its log.
package com.drabenix.xquery;

import com.drabenix.xquery.io.InputSourceStream;

import java.util.ArrayList;
import java.util.Iterator;

public class QueryContext {
    private final ArrayList m_bindings = new ArrayList();
    private final ArrayList m_streams = new ArrayList();

    public void addBinding(ExternalVariable variable) {
        m_bindings.add(variable);
    }

    /** The ExternalVariables, in the order they were added. */
    public Iterator getBindings() {
        return m_bindings.iterator();
    }

    public void addStream(InputSourceStream stream) {
        m_streams.add(stream);
    }

    public int getStreamCount() {
        return m_streams.size();
    }

    public InputSourceStream getStream(int index) {
        return (InputSourceStream) m_streams.get(index);
    }

    /** Writes "[level] message" to System.err. */
    public void log(int level, String message) {
        System.err.println("[" + level + "] " + message);
    }
}
