/*
 * A HashMap whose append and add both put the entry and return the map itself, so parameters can
 * be chained. opt also returns the fallback when the key is present but mapped to null.
 */
package cn.m4399.operate.support;

import java.util.HashMap;

/**
 * A map of request parameters or options that can be filled in a chain.
 */
public class ParamMap<K, V> extends HashMap<K, V> {

    public ParamMap<K, V> append(K key, V value) {
        put(key, value);
        return this;
    }

    public ParamMap<K, V> add(K key, V value) {
        put(key, value);
        return this;
    }

    /** The value of the key, or the fallback when the key has none. */
    public V opt(K key, V fallback) {
        V value = get(key);
        return value != null ? value : fallback;
    }
}
