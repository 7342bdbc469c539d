// Stand-in for the engine's "key=value,key=value" config string helper.
package com.winlator.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses comma-separated key=value pairs, trimmed and kept in insertion order; items with no key
 * before '=' are dropped and a repeated key keeps its last value, e.g. " a = 1 ,b" gives "a=1".
 */
public class KeyValueSet implements Iterable<String[]> {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public KeyValueSet() {
    }

    public KeyValueSet(String text) {
        if (text == null) return;
        for (String item : text.split(",")) {
            int index = item.indexOf('=');
            if (index > 0) values.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
        }
    }

    public KeyValueSet put(String key, Object value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    /** The value, or "" when the key is absent. */
    public String get(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int fallback) {
        try {
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public Iterator<String[]> iterator() {
        List<String[]> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            items.add(new String[]{entry.getKey(), entry.getValue()});
        }
        return items.iterator();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (out.length() > 0) out.append(',');
            out.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.toString();
    }
}
