/* Stand-in for the Bukkit API, which no registry serves: only the members this project calls. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** A section held in memory; nested maps become sections. Keys are plain, without paths. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * The deep flag is ignored in this stub and only this section's own keys come back, unlike
     * Bukkit, where deep also lists every nested key as a dotted path.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public boolean isSet(String path) {
        return map.containsKey(path);
    }

    @Override
    public Object get(String path) {
        return map.get(path);
    }

    @Override
    public void set(String path, Object value) {
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map) {
            MemorySection section = new MemorySection();
            ((Map<?, ?>) value).forEach((key, child) -> section.set(String.valueOf(key), child));
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = map.get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String getString(String path) {
        Object value = map.get(path);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public List<String> getStringList(String path) {
        Object value = map.get(path);
        if (!(value instanceof List)) {
            return new java.util.ArrayList<>();
        }
        return ((List<?>) value).stream().filter(element -> element != null && !(element instanceof Map))
                .map(String::valueOf).collect(Collectors.toList());
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = map.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return map.get(path) instanceof Boolean;
    }

    /** The section as plain maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection ? ((MemorySection) value).toMap() : value));
        return result;
    }
}
