/*
 * Manages the blacklist through four subcommands: add, remove, check and list. Each one first
 * checks a permission and, for the named forms, validates the player name with UuidFetcher. add
 * also validates the address, then resolves the offline UUID asynchronously. Only in that callback
 * does it write the entry with CreateUserdata, disconnect the player, reply and broadcast. remove,
 * check and list read or change the blacklist data through CreateUserdata right away.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BlacklistCommands implements CommandExecutor {

    private final Main main;
    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;

    public BlacklistCommands(Main main) {
        // main is stored before the null test because the add callback later needs
        // main.getServer() to find an online player by name.
        this.main = main;

        // Short-circuit order matters: a null main throws before any getter is called on it, and
        // each later getter runs only if the earlier ones returned non-null.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (ipChecker = main.getIPChecker()) == null || (uuidFetcher = main.getUuidFetcher()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.BlacklistHelp, false);
        } else if (split.length >= 3 && split[0].equalsIgnoreCase("add")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                String reason = randomUtils.getReason(split);
                String name = split[1];

                // The name is validated before the address, so a bad name stops the command before
                // IPChecker is consulted.
                if (!uuidFetcher.isValidName(sender, name, false)) {
                    return true;
                }

                String address = split[2];

                if (ipChecker.isUnresolved(sender, address, false, true)) {
                    return true;
                }

                // This notice goes out before the lookup, so the sender sees progress while the
                // UUID is resolved in the callback below.
                randomUtils.sendUser(sender, CacheConf.UuidDataRetrievalStarted, false);
                uuidFetcher.getOfflineUuid(name, (uuid) -> {
                    // Everything that changes state is inside the callback. When the UUID cannot
                    // be resolved, no entry is written, nobody is disconnected and only the
                    // failure message is sent.
                    if (!uuidFetcher.isUnresolved(uuid)) {
                        createUserdata.userdataCreate(name, uuid, address, reason, true);
                        // The player is looked up by name at callback time, so a player who joined
                        // while the UUID was being resolved is still disconnected.
                        randomUtils.disconnect(main.getServer().getPlayer(name), reason);
                        randomUtils.sendUser(sender, CacheConf.AddedToTheBlacklist
                                        .replace("%name%", name)
                                        .replace("%address%", address)
                                        .replace("%reason%", reason)
                                , false);
                        randomUtils.broadcast(CacheConf.AddedToTheBlacklistBecauseOfThem
                                .replace("%name%", name)
                                .replace("%sender%", randomUtils.getSender(sender)), false);
                    } else {
                        randomUtils.sendUser(sender, CacheConf.TheRetrievalOfTheUuidWasUnsuccessful, false);
                    }
                }, true);
            } else {
                randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            }
        } else if (split.length == 2 && split[0].equalsIgnoreCase("remove")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                String name = split[1];

                if (!uuidFetcher.isValidName(sender, name, false)) {
                    return true;
                }

                // An existing blacklist section for the name is the test for membership; without
                // it, userdataClear is skipped and the sender is told the user is not listed.
                if (createUserdata.getSection(createUserdata.getUserdata(true), name) != null) {
                    createUserdata.userdataClear(name, true);
                    randomUtils.sendUser(sender, CacheConf.RemovedToTheBlacklist
                            .replace("%name%", name), false);
                    randomUtils.broadcast(CacheConf.RemovedToTheBlacklistBecauseOfThem
                            .replace("%name%", name)
                            .replace("%sender%", randomUtils.getSender(sender)), false);
                } else {
                    randomUtils.sendUser(sender, CacheConf.UserIsNotOnTheBlacklist
                            .replace("%name%", name), false);
                }
            } else {
                randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            }
        } else if (split.length == 2 && split[0].equalsIgnoreCase("check")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                String name = split[1];

                if (!uuidFetcher.isValidName(sender, name, false)) {
                    return true;
                }

                // From the placeholders used below, the array holds a membership flag followed by
                // username, UUID, address and reason at indexes 1 to 4.
                String[] userdata = createUserdata.getUserdata(true, name);

                // Boolean.valueOf(String) is true only for "true" in any letter case, so any other
                // flag value counts as not blacklisted.
                if (Boolean.valueOf(userdata[0])) {
                    randomUtils.sendUser(sender, CacheConf.BlacklistDataRetrieval
                                    .replace("%username%", userdata[1])
                                    .replace("%uuid%", userdata[2])
                                    .replace("%address%", userdata[3])
                                    .replace("%reason%", userdata[4])
                            , false);
                } else {
                    randomUtils.sendUser(sender, CacheConf.UserIsNotOnTheBlacklist
                            .replace("%name%", name), false);
                }
            } else {
                randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            }
        } else if (split.length == 1 && split[0].equalsIgnoreCase("list")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
                randomUtils.sendUser(sender, CacheConf.OnTheBlacklist
                        .replace("%blacklisted%", createUserdata.getBlacklist(true)), false);
            } else {
                randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            }
        } else {
            randomUtils.sendUser(sender, CacheConf.YouEnteredTheCommandIncorrectly, false);
        }
        return true;
    }
}
