/*
 * Holds the query catalogue as an ordered list of Query entries and can build a catalogue from XML
 * through Castor's static unmarshaller.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.io.Reader;
import java.util.ArrayList;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * The query catalogue (queries.xml): &lt;queries&gt; with &lt;query name="..."&gt; children.
 */
public class Queries {
    private final ArrayList _queryList = new ArrayList();

    public Query[] getQuery() {
        return (Query[]) _queryList.toArray(new Query[_queryList.size()]);
    }

    public void addQuery(Query value) {
        _queryList.add(value);
    }

    /**
     * Reads a query catalogue from XML.
     */
    public static Queries unmarshalQueries(Reader reader) throws MarshalException, ValidationException {
        // Castor maps the root element onto a new Queries object; malformed XML raises
        // MarshalException, and content that fails validation raises ValidationException.
        return (Queries) Unmarshaller.unmarshal(Queries.class, reader);
    }
}
