/* Stand-in for the Bukkit API, which no registry serves: only the members this project calls. */
package org.bukkit.event;

public interface Listener {
}
