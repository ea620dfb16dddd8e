// Stand-in for the Bukkit API (stubs/): a section of a configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nested sections are ConfigurationSections; any other value, a Map or a List of Maps included,
 * is stored as given. Reads without a default fall back to the root's defaults at the same path.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent == null ? (Configuration) this : parent.root;
        path = parent == null || parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The section holding the last part of a dotted path; null when a part is missing and create is false. */
    private ConfigurationSection holder(String path, boolean create) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object v = s.map.get(parts[i]);
            if (!(v instanceof ConfigurationSection)) {
                if (!create) return null;
                v = new ConfigurationSection(s, parts[i]);
                s.map.put(parts[i], v);
            }
            s = (ConfigurationSection) v;
        }
        return s;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null || path.isEmpty()) return defaults;
        return defaults.get(path) instanceof ConfigurationSection s ? s : null;
    }

    public Object get(String path) {
        ConfigurationSection defaults = defaultSection();
        return get(path, defaults == null ? null : defaults.get(path));
    }

    public Object get(String path, Object def) {
        ConfigurationSection s = holder(path, false);
        Object v = s == null ? null : s.map.get(last(path));
        return v == null ? def : v;
    }

    /** Null removes the path; a section is copied in as a section of this configuration. */
    public void set(String path, Object value) {
        ConfigurationSection s = holder(path, value != null);
        if (s == null) return;
        if (value == null) {
            s.map.remove(last(path));
        } else if (value instanceof ConfigurationSection from) {
            ConfigurationSection copy = s.createSection(last(path));
            from.getValues(false).forEach(copy::set);
        } else {
            s.map.put(last(path), value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection s = holder(path, true);
        ConfigurationSection child = new ConfigurationSection(s, last(path));
        s.map.put(last(path), child);
        return child;
    }

    /** Replaces the values with these; nested maps become sections, as in a loaded file. */
    protected void setValues(Map<?, ?> values) {
        map.clear();
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) createSection(String.valueOf(k)).setValues(m);
            else set(String.valueOf(k), v);
        });
    }

    /**
     * Insertion order, a section before its children; with copyDefaults on, the defaults' entries
     * come first and this section's values replace theirs.
     */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection defaults = root.options().copyDefaults() ? defaultSection() : null;
        if (defaults != null) out.putAll(defaults.getValues(deep));
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof ConfigurationSection s) s.getValues(true).forEach((ck, cv) -> out.put(k + "." + ck, cv));
        });
        return out;
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** A section found only in the defaults is created here empty, reading through to them. */
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? null : v.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number n ? n.longValue() : 0L;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : List.of();
    }

    /** Strings, numbers, booleans and characters as text; other entries are skipped. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : getList(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : getList(path)) {
            if (o instanceof Number n) {
                out.add(n.intValue());
            } else if (o instanceof String s) {
                try {
                    out.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : getList(path)) {
            if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }
}
