/* Stand-in for the Bukkit API, which no registry serves: only the members this project calls. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
