/*
 * Groups values by key. put appends to a list created on the key's first use, keeping duplicates
 * in insertion order. get returns that stored list, or null for a key never put, and size counts
 * keys, not values.
 */
package com.dornera.ezgeocapture.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps every value put under a key, in the order they were put.
 */
public class MultiMap<K, V> {

    private final LinkedHashMap<K, ArrayList<V>> m_map = new LinkedHashMap<>();

    public void put(K key, V value) {
        ArrayList<V> values = m_map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            m_map.put(key, values);
        }
        values.add(value);
    }

    public List<V> get(K key) {
        return m_map.get(key);
    }

    public boolean containsKey(K key) {
        return m_map.containsKey(key);
    }

    public int size() {
        return m_map.size();
    }
}
