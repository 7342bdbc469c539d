// Stand-in for the engine's environment-variable map used to start wine.
package com.winlator.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnvVars {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public EnvVars put(String name, Object value) {
        vars.put(name, String.valueOf(value));
        return this;
    }

    /** The value, or "" when unset. */
    public String get(String name) {
        String value = vars.get(name);
        return value != null ? value : "";
    }

    public boolean has(String name) {
        return vars.containsKey(name);
    }

    public Map<String, String> asMap() {
        return vars;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            if (out.length() > 0) out.append(' ');
            out.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.toString();
    }
}
