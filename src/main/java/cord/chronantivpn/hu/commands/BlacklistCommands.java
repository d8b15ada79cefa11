/*
 * Handles the blacklist admin command with four subcommands: add, remove, check and list. Adding
 * validates the name and the address, then looks up an offline UUID through UuidFetcher and does
 * its work in the callback: it writes the entry through CreateUserdata, disconnects the player
 * with that name, tells the sender and broadcasts the change. Remove, check and list read or
 * change the stored userdata directly within execute. Each subcommand is gated by its own
 * chronantivpn.blacklist permission.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.UuidFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class BlacklistCommands extends Command {

    private final Main main;
    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;

    public BlacklistCommands(final Main main, final String command, final String... aliases) {
        super(command, null, aliases);
        // main is kept for the proxy player lookup in the add callback. It is stored before the
        // null check, which throws if main or any dependency is null.
        this.main = main;
        if (main != null
                && (this.createUserdata = main.getCreateUserdata()) != null
                && (this.ipChecker = main.getIPChecker()) != null
                && (this.uuidFetcher = main.getUuidFetcher()) != null
                && (this.randomUtils = main.getRandomUtils()) != null) {
        } else {
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
    }

    @Override
    public void execute(final CommandSender sender, final String[] split) {
        if (split.length == 0) {
            this.randomUtils.sendUser(sender, CacheConf.BlacklistHelp);
        } else if (split.length >= 3
                && (split[0].equalsIgnoreCase("add"))) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                final String reason = this.randomUtils.getReason(split);
                final String name = split[1];
                if (!this.uuidFetcher.isValidName(sender, name, false)) return;
                final String address = split[2];
                if (this.ipChecker.isUnresolved(sender, address, false, true)) return;
                // This message goes out before the lookup because the result is delivered to the
                // callback below.
                this.randomUtils.sendUser(sender, CacheConf.UuidDataRetrievalStarted);
                this.uuidFetcher.getOfflineUuid(name, uuid -> {
                    // Every step of the add depends on a resolved UUID. An unresolved one leaves
                    // the blacklist untouched and sends only the failure message.
                    if (!this.uuidFetcher.isUnresolved(uuid)) {
                        this.createUserdata.userdataCreate(name, uuid, address, reason, true);
                        // getPlayer looks the player up on this proxy by the exact name, and the
                        // blacklist reason is passed on as the disconnect reason.
                        this.randomUtils.disconnect(this.main.getProxy().getPlayer(name), reason);
                        this.randomUtils.sendUser(sender, CacheConf.AddedToTheBlacklist
                                .replace("%name%", name)
                                .replace("%address%", address)
                                .replace("%reason%", reason));
                        this.randomUtils.broadcast(CacheConf.AddedToTheBlacklistBecauseOfThem
                                .replace("%name%", name)
                                .replace("%sender%", this.randomUtils.getSender(sender)));
                    } else {
                        this.randomUtils.sendUser(sender, CacheConf.TheRetrievalOfTheUuidWasUnsuccessful);
                    }
                });
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            }
        } else if (split.length == 2
                && (split[0].equalsIgnoreCase("remove"))) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                final String name = split[1];
                if (!this.uuidFetcher.isValidName(sender, name, false)) return;
                // Membership is tested against the stored userdata by the name as typed, and the
                // entry is cleared only if it is present. Removing an absent name therefore
                // reports UserIsNotOnTheBlacklist and broadcasts nothing.
                if (this.createUserdata.getUserdata(true).contains(name)) {
                    this.createUserdata.userdataClear(name, true);
                    this.randomUtils.sendUser(sender, CacheConf.RemovedToTheBlacklist
                            .replace("%name%", name));
                    this.randomUtils.broadcast(CacheConf.RemovedToTheBlacklistBecauseOfThem
                            .replace("%name%", name)
                            .replace("%sender%", this.randomUtils.getSender(sender)));
                } else {
                    this.randomUtils.sendUser(sender, CacheConf.UserIsNotOnTheBlacklist
                            .replace("%name%", name));
                }
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            }
        } else if (split.length == 2
                && (split[0].equalsIgnoreCase("check"))) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                final String name = split[1];
                if (!this.uuidFetcher.isValidName(sender, name, false)) return;
                // The returned array is read by position: index 0 is a flag string, and indexes 1
                // to 4 hold the username, uuid, address and reason.
                final String[] userdata = this.createUserdata.getUserdata(true, name);
                // Boolean.valueOf is true only for the text true in any letter case. Any other
                // value, null included, counts as not blacklisted, and indexes 1 to 4 are then
                // never read.
                if (Boolean.valueOf(userdata[0])) {
                    this.randomUtils.sendUser(sender, CacheConf.BlacklistDataRetrieval
                            .replace("%username%", userdata[1])
                            .replace("%uuid%", userdata[2])
                            .replace("%address%", userdata[3])
                            .replace("%reason%", userdata[4]));
                } else {
                    this.randomUtils.sendUser(sender, CacheConf.UserIsNotOnTheBlacklist
                            .replace("%name%", name));
                }
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            }
        } else if (split.length == 1
                && (split[0].equalsIgnoreCase("list"))) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
                // list takes no further argument. getBlacklist renders the whole blacklist into
                // the %blacklisted% placeholder.
                this.randomUtils.sendUser(sender, CacheConf.OnTheBlacklist
                        .replace("%blacklisted%", this.createUserdata.getBlacklist(true)));
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            }
        } else {
            this.randomUtils.sendUser(sender, CacheConf.YouEnteredTheCommandIncorrectly);
        }
    }
}
