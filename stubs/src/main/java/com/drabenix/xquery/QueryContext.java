// Stand-in for the product's query context (outside library): the variable bindings and input streams of a query, and its log.
package com.drabenix.xquery;

import com.drabenix.xquery.io.InputSourceStream;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

public class QueryContext {
    private final ArrayList m_bindings = new ArrayList();
    private final ArrayList m_streams = new ArrayList();
    private PrintStream m_log = System.err;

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

    public void setLogStream(PrintStream log) {
        m_log = log;
    }

    /** Writes "[level] message" to the log stream. */
    public void log(int level, String message) {
        m_log.println("[" + level + "] " + message);
    }
}
