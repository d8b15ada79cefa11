/*
 * Handles the plugin's main command, whose only subcommand is reload, gated by the
 * chronantivpn.reload permission. The reload runs through TaskUtils.runTaskAsynchronously. It
 * reloads userdata first, then checks the configuration through CreateConf, and sends the success
 * message last, carrying the plugin version from its description.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class DefaultCommands extends Command {

    private final Main main;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public DefaultCommands(final Main main, final String command, final String... aliases) {
        super(command, null, aliases);
        this.main = main;
        if (main != null
                && (this.createUserdata = main.getCreateUserdata()) != null
                && (this.createConf = main.getCreateConf()) != null
                && (this.randomUtils = main.getRandomUtils()) != null
                && (this.taskUtils = main.getTaskUtils()) != null) {
        } else {
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    @Override
    public void execute(final CommandSender sender, final String[] split) {
        if (split.length == 0) {
            this.randomUtils.sendUser(sender, CacheConf.ReloadHelp);
        } else if (split.length == 1
                && (split[0].equalsIgnoreCase("reload"))) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.reload")) {
                // The three steps run in this order inside one task. The success message is sent
                // only after both reload steps return, and a step that throws prevents the
                // message.
                this.taskUtils.runTaskAsynchronously(() -> {
                    this.createUserdata.reloadUserdata(true);
                    this.createConf.checkValidConf();
                    this.randomUtils.sendUser(sender, CacheConf.ReloadSuccessfully
                            .replace("%version%", this.main.getDescription().getVersion()));
                });
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            }
        } else {
            this.randomUtils.sendUser(sender, CacheConf.YouEnteredTheCommandIncorrectly);
        }
    }
}
