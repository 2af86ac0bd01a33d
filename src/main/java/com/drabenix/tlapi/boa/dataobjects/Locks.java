/*
 * Ordered list of Lock entries; addLock appends without checks, and getLock returns a new array,
 * empty when nothing was added.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of document locks: &lt;locks&gt;&lt;lock .../&gt;...&lt;/locks&gt;.
 */
public class Locks {
    private final ArrayList _lockList = new ArrayList();

    public Lock[] getLock() {
        return (Lock[]) _lockList.toArray(new Lock[_lockList.size()]);
    }

    public void addLock(Lock value) {
        _lockList.add(value);
    }
}
