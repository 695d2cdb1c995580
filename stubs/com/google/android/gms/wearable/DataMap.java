// Stand-in for Google's watch link (Play services wearable), which needs a paired watch: written from its callers.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Named values sent to the watches as one data item. */
public class DataMap {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * A value of another type gives 0 here without the type warning that the Play services DataMap
     * logs.
     */
    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public Set<String> keySet() {
        return new TreeSet<String>(values.keySet());
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        values.clear();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && values.equals(((DataMap) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
