package com.garsavio.ob.ocsipra;

import java.util.Arrays;

/**
 * A set of ints kept as a sorted array, e.g. the event IDs a service receives. Not synchronized.
 */
public class IntSet {
    private int[] values = new int[8];
    private int size;

    public boolean add(int value) {
        int i = Arrays.binarySearch(values, 0, size, value);
        if (i >= 0) {
            return false;
        }
        i = -i - 1;
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(values, i, values, i + 1, size - i);
        values[i] = value;
        size++;
        return true;
    }

    public void addAll(int[] toAdd) {
        for (int value : toAdd) {
            add(value);
        }
    }

    public boolean contains(int value) {
        return Arrays.binarySearch(values, 0, size, value) >= 0;
    }

    /**
     * A copy in ascending order.
     */
    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }

    public void clear() {
        size = 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
