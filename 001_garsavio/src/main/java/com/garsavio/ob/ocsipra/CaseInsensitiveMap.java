package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map from header names to values, matching names regardless of case unless built with
 * ignoreCase false. Names can also be looked up straight from a part of a char sequence or of a
 * byte buffer.
 */
class CaseInsensitiveMap<V> {
    private final TreeMap<String, V> map;

    CaseInsensitiveMap() {
        this(true);
    }

    CaseInsensitiveMap(boolean ignoreCase) {
        map = ignoreCase ? new TreeMap<String, V>(String.CASE_INSENSITIVE_ORDER) : new TreeMap<String, V>();
    }

    V get(String name) {
        return map.get(name);
    }

    void put(String name, V value) {
        map.put(name, value);
    }

    /**
     * Looks up the length chars from offset.
     */
    Map.Entry<String, V> getEntry(CharSequence name, int offset, int length) {
        String key = name.subSequence(offset, offset + length).toString();
        return map.containsKey(key) ? map.ceilingEntry(key) : null;
    }

    /**
     * Looks up the length bytes from offset, which counts from the buffer's position; each byte is
     * one char. The position does not move.
     */
    Map.Entry<String, V> getEntry(ByteBuffer buffer, int offset, int length) {
        char[] name = new char[length];
        for (int i = 0; i < length; i++) {
            name[i] = (char) (buffer.get(buffer.position() + offset + i) & 0xff);
        }
        return getEntry(new String(name), 0, length);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CaseInsensitiveMap && map.equals(((CaseInsensitiveMap<?>) other).map);
    }
}
