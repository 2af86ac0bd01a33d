/*
 * Ordered list of Pathalias entries; addPathalias appends without checks.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of path aliases: &lt;pathaliases&gt;&lt;pathalias id="..."/&gt;...&lt;/pathaliases&gt;.
 */
public class Pathaliases {
    private final ArrayList _pathaliasList = new ArrayList();

    public Pathalias[] getPathalias() {
        // Each call builds a new array, so changing it leaves the list unchanged.
        return (Pathalias[]) _pathaliasList.toArray(new Pathalias[_pathaliasList.size()]);
    }

    public void addPathalias(Pathalias value) {
        _pathaliasList.add(value);
    }
}
