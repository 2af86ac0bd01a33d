// Stand-in for the product's typed list (outside library): an ArrayList that only takes elements of one type.
package com.drabenix.util;

import java.util.ArrayList;

public class TypedArrayList extends ArrayList<Object> {
    private final Class<?> m_type;

    public TypedArrayList(Class<?> type) {
        m_type = type;
    }

    public TypedArrayList(int initialCapacity, Class<?> type) {
        super(initialCapacity);
        m_type = type;
    }

    public boolean add(Object o) {
        return super.add(check(o));
    }

    public void add(int index, Object o) {
        super.add(index, check(o));
    }

    private Object check(Object o) {
        if (o != null && !m_type.isInstance(o)) {
            throw new ClassCastException(o.getClass().getName() + " is not a " + m_type.getName());
        }
        return o;
    }
}
