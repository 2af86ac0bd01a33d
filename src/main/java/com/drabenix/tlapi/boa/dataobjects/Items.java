/*
 * Ordered list of Item entries, read whole as a new array, by position, or as a count; addItem
 * appends in order and keeps duplicates.
 */
package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * A list of ids: &lt;items&gt;&lt;item id="..."/&gt;...&lt;/items&gt;.
 */
public class Items {
    private final ArrayList _itemList = new ArrayList();

    public Item[] getItem() {
        return (Item[]) _itemList.toArray(new Item[_itemList.size()]);
    }

    /**
     * The index runs from 0 to getItemCount() - 1; any other index throws
     * IndexOutOfBoundsException.
     */
    public Item getItem(int index) {
        return (Item) _itemList.get(index);
    }

    public int getItemCount() {
        return _itemList.size();
    }

    public void addItem(Item value) {
        _itemList.add(value);
    }
}
