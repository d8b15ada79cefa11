/* Stand-in for the Bukkit API, which no registry serves: only the members this project calls. */
package org.bukkit.command;

/** A command of plugin.yml; the server hands it to the executor that the plugin set. */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
