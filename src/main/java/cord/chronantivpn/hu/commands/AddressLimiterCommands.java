/*
 * Handles the address-limiter admin command, which has two subcommands, list and clear, each
 * taking exactly one address. Both paths are checked in the same order: permission, then address
 * validation through IPChecker, then the CacheConf.AddressLimiterCheck switch, and only then a
 * lookup in AddressLimiterChecker. Replies are CacheConf message templates with %address% and
 * %list% filled in, sent through RandomUtils.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.AddressLimiterChecker;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class AddressLimiterCommands extends Command {

    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    public AddressLimiterCommands(final Main main, final String command, final String... aliases) {
        super(command, null, aliases);
        // All three dependencies come from Main and must be non-null. The empty branch exists so
        // the final fields are definitely assigned, and any null ends construction with a
        // NullPointerException.
        if (main != null
                && (this.addressLimiterChecker = main.getAddressLimiterChecker()) != null
                && (this.ipChecker = main.getIPChecker()) != null
                && (this.randomUtils = main.getRandomUtils()) != null) {
        } else {
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
    }

    @Override
    public void execute(final CommandSender sender, final String[] split) {
        // The argument count is checked first. No arguments shows help, and the subcommand word is
        // matched in any letter case. Anything else, such as list with no address or three
        // arguments, falls through to the incorrect-usage message.
        if (split.length == 0) {
            this.randomUtils.sendUser(sender, CacheConf.AddressLimiterHelp);
        } else if (split.length == 2
                && (split[0].equalsIgnoreCase("list"))) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) {
                final String address = split[1];
                // When isUnresolved reports true, the command ends here and this method sends
                // nothing further.
                if (this.ipChecker.isUnresolved(sender, address, false, true)) return;
                if (CacheConf.AddressLimiterCheck) {
                    // %list% is filled from getName only after checkContainsAddress has confirmed
                    // that the address is tracked.
                    if (this.addressLimiterChecker.checkContainsAddress(address)) {
                        this.randomUtils.sendUser(sender, CacheConf.AddressLimiterNotification
                                .replace("%address%", address)
                                .replace("%list%", this.addressLimiterChecker.getName(address)));
                    } else {
                        this.randomUtils.sendUser(sender, CacheConf.AddressNotFound
                                .replace("%address%", address));
                    }
                } else {
                    this.randomUtils.sendUser(sender, CacheConf.AddressLimiterDisabled);
                }
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            }
        } else if (split.length == 2
                && (split[0].equalsIgnoreCase("clear"))) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) {
                final String address = split[1];
                if (this.ipChecker.isUnresolved(sender, address, false, true)) return;
                if (CacheConf.AddressLimiterCheck) {
                    if (this.addressLimiterChecker.checkContainsAddress(address)) {
                        // Clearing is only attempted for a tracked address, so an unknown address
                        // gets AddressNotFound rather than a success message.
                        this.addressLimiterChecker.clearAddressCount(address);
                        this.randomUtils.sendUser(sender, CacheConf.AddressDataCleared
                                .replace("%address%", address));
                    } else {
                        this.randomUtils.sendUser(sender, CacheConf.AddressNotFound
                                .replace("%address%", address));
                    }
                } else {
                    this.randomUtils.sendUser(sender, CacheConf.AddressLimiterDisabled);
                }
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            }
        } else {
            this.randomUtils.sendUser(sender, CacheConf.YouEnteredTheCommandIncorrectly);
        }
    }
}
