// Stand-in for Paper's API (org.bukkit.configuration.MemorySection), used because the real API is not served here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** In-memory section: keys keep insertion order, nested sections are MemorySection values. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Consulted (by full path) when a path is absent; only meaningful on the root. */
    protected ConfigurationSection defaults;
    private final MemorySection root;
    private final String fullPath;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(final MemorySection parent, final String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + '.' + name;
    }

    @Override
    public Set<String> getKeys(final boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(final boolean deep) {
        final Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(final Map<String, Object> out, final String prefix, final boolean deep) {
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            final String key = prefix + entry.getKey();
            out.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.collect(out, key + '.', true);
            }
        }
    }

    public boolean contains(final String path) {
        return get(path) != null;
    }

    /** Walks the dotted section path, optionally creating missing (or replacing non-section) entries. */
    private MemorySection walk(final String path, final boolean create) {
        MemorySection section = this;
        // The separator is always '.', whereas Bukkit takes it from the root's
        // options().pathSeparator().
        for (final String part : path.split("\\.", -1)) {
            if (section.map.get(part) instanceof MemorySection next) {
                section = next;
            } else if (create) {
                final MemorySection next = new MemorySection(section, part);
                section.map.put(part, next);
                section = next;
            } else {
                return null;
            }
        }
        return section;
    }

    /** The value at this path in the root's defaults, or null. */
    protected Object getDefault(final String path) {
        final ConfigurationSection defs = root.defaults;
        return defs == null ? null : defs.get(fullPath.isEmpty() ? path : fullPath + '.' + path);
    }

    @Override
    public Object get(final String path) {
        return get(path, getDefault(path));
    }

    /** Looks only in this configuration (not its defaults); returns def when absent. */
    @Override
    public Object get(final String path, final Object def) {
        if (path.isEmpty()) {
            return this;
        }
        final int dot = path.lastIndexOf('.');
        final MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), false);
        final Object value = section == null ? null : section.map.get(path.substring(dot + 1));
        return value == null ? def : value;
    }

    public void set(final String path, final Object value) {
        final int dot = path.lastIndexOf('.');
        final MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), value != null);
        final String key = path.substring(dot + 1);
        if (section == null) {
            return;
        }
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    public MemorySection createSection(final String path) {
        final int dot = path.lastIndexOf('.');
        final MemorySection owner = dot < 0 ? this : walk(path.substring(0, dot), true);
        final String key = path.substring(dot + 1);
        final MemorySection section = new MemorySection(owner, key);
        owner.map.put(key, section);
        return section;
    }

    public MemorySection createSection(final String path, final Map<?, ?> values) {
        final MemorySection section = createSection(path);
        for (final Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    @Override
    public String getString(final String path) {
        final Object def = getDefault(path);
        return getString(path, def == null || def instanceof ConfigurationSection ? null : def.toString());
    }

    @Override
    public String getString(final String path, final String def) {
        final Object value = get(path, null);
        // A section value gives def here; Bukkit's getString returns the section's toString()
        // instead.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(final String path, final int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(final String path, final long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(final String path, final double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(final String path, final boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    public List<?> getList(final String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(final String path, final List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    public List<String> getStringList(final String path) {
        final List<String> out = new ArrayList<>();
        final List<?> list = getList(path);
        if (list != null) {
            for (final Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    /** The section at path, falling back to the defaults' section; null when absent or not a section. */
    @Override
    public ConfigurationSection getConfigurationSection(final String path) {
        // A section found only in the defaults is returned as the defaults' own object, so writes
        // through it change the defaults. Bukkit instead creates an empty section at this path in
        // this configuration.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
