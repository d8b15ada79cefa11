/*
 * Handles the plugin's base command, whose only subcommand is reload. After a synchronous
 * permission check, reload runs on an asynchronous task. That task first reloads the userdata
 * through CreateUserdata, then has CreateConf validate the configuration, and finally tells the
 * sender that the reload succeeded, showing the plugin version.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DefaultCommands implements CommandExecutor {

    private final Main main;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public DefaultCommands(Main main) {
        // main is kept because the reload message reads the version from main.getDescription()
        // inside the task.
        this.main = main;

        // Dependencies are fetched in sequence and the first null stops construction, so the
        // reload task never runs with a missing collaborator.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (createConf = main.getCreateConf()) == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.ReloadHelp, false);
        } else if (split.length == 1 && split[0].equalsIgnoreCase("reload")) {
            // The permission test runs before scheduling, so a sender without access never starts
            // background work.
            if (randomUtils.hasPermission(sender, "chronantivpn.reload")) {
                // The reload work runs off the calling thread, and the success message is sent
                // only after both the userdata reload and config validation have returned.
                taskUtils.runTaskAsynchronously(() -> {
                    createUserdata.reloadUserdata(true);
                    createConf.checkValidConf();
                    randomUtils.sendUser(sender, CacheConf.ReloadSuccessfully
                            .replace("%version%", main.getDescription().getVersion()), true);
                });
            } else {
                randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            }
        } else {
            randomUtils.sendUser(sender, CacheConf.YouEnteredTheCommandIncorrectly, false);
        }
        return true;
    }
}
