package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of data sources: &lt;datasources&gt;&lt;ds id="..." adapter="..." is-sql="true|false"/&gt;...&lt;/datasources&gt;.
 */
public class Datasources {
    private final ArrayList _dsList = new ArrayList();

    public Ds[] getDs() {
        return (Ds[]) _dsList.toArray(new Ds[_dsList.size()]);
    }

    public void addDs(Ds value) {
        _dsList.add(value);
    }
}
