// Stand-in for the product's long-keyed map (outside library): a hash map from long to Object.
package com.drabenix.util;

import java.util.HashMap;

public class LongKeyedHashMap {
    private final HashMap<Long, Object> m_map = new HashMap<Long, Object>();

    /** Returns the previous value for the key, or null. */
    public Object put(long key, Object value) {
        return m_map.put(key, value);
    }

    public Object get(long key) {
        return m_map.get(key);
    }
}
