/* Stand-in for the Bukkit API, which no registry serves: only the members this project calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean isSet(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    List<String> getStringList(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);
}
