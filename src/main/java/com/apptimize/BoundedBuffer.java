package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the most recent items, dropping the oldest once the capacity is reached.
 */
class BoundedBuffer<T>
{
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<T>();

    BoundedBuffer(int capacity)
    {
        this.capacity = capacity;
    }

    public synchronized void add(T item)
    {
        if (items.size() == capacity)
        {
            items.removeFirst();
        }
        items.addLast(item);
    }

    /**
     * Removes and returns all items, oldest first.
     */
    public synchronized List<T> items()
    {
        List<T> result = new ArrayList<T>(items);
        items.clear();
        return result;
    }
}
