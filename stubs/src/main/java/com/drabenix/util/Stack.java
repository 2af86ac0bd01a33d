// Stand-in for the product's unsynchronised stack (outside library): LIFO that accepts null.
package com.drabenix.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

public class Stack {
    private final ArrayList<Object> m_items = new ArrayList<Object>();

    public void push(Object o) {
        m_items.add(o);
    }

    public Object pop() {
        if (m_items.isEmpty()) {
            throw new EmptyStackException();
        }
        return m_items.remove(m_items.size() - 1);
    }

    public boolean isEmpty() {
        return m_items.isEmpty();
    }

    public int getSize() {
        return m_items.size();
    }

    public void clear() {
        m_items.clear();
    }
}
