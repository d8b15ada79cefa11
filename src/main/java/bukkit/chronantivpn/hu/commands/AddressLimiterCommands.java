/*
 * Handles the address-limiter command with two subcommands, list and clear, each taking exactly
 * one address argument. Every path validates the address with IPChecker, then consults
 * CacheConf.AddressLimiterCheck, and only when the limiter is enabled asks AddressLimiterChecker
 * whether it tracks the address. list reports which entry holds the address, and clear resets its
 * count. Every reply goes through RandomUtils with text from CacheConf, and the handler always
 * returns true.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.AddressLimiterChecker;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AddressLimiterCommands implements CommandExecutor {

    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    public AddressLimiterCommands(Main main) {
        // Each collaborator is pulled from Main in order with short-circuit evaluation; the first
        // null aborts construction so onCommand never meets a missing dependency.
        if (main == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null || (ipChecker = main.getIPChecker()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // No arguments prints help; any other count or unknown subcommand falls to the final
        // "incorrect" branch, e.g. "list" alone has length 1 and matches neither two-argument
        // branch.
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.AddressLimiterHelp, false);
        } else if (split.length == 2 && split[0].equalsIgnoreCase("list")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) {
                String address = split[1];

                // When the address is reported unresolved the command ends here, before the
                // enabled flag or the limiter data are consulted.
                if (ipChecker.isUnresolved(sender, address, false, true)) {
                    return true;
                }

                // With the limiter switched off in config, the sender gets the disabled notice
                // even if the address is valid.
                if (CacheConf.AddressLimiterCheck) {
                    if (addressLimiterChecker.checkContainsAddress(address)) {
                        randomUtils.sendUser(sender, CacheConf.AddressLimiterNotification
                                .replace("%address%", address)
                                .replace("%list%", addressLimiterChecker.getName(address)), false);
                    } else {
                        randomUtils.sendUser(sender, CacheConf.AddressNotFound
                                .replace("%address%", address), false);
                    }
                } else {
                    randomUtils.sendUser(sender, CacheConf.AddressLimiterDisabled, false);
                }
            } else {
                randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            }
        } else if (split.length == 2 && split[0].equalsIgnoreCase("clear")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) {
                String address = split[1];

                if (ipChecker.isUnresolved(sender, address, false, true)) {
                    return true;
                }

                if (CacheConf.AddressLimiterCheck) {
                    if (addressLimiterChecker.checkContainsAddress(address)) {
                        // Only addresses the checker already contains are cleared; an unknown
                        // address gets AddressNotFound and nothing changes.
                        addressLimiterChecker.clearAddressCount(address);
                        randomUtils.sendUser(sender, CacheConf.AddressDataCleared
                                .replace("%address%", address), false);
                    } else {
                        randomUtils.sendUser(sender, CacheConf.AddressNotFound
                                .replace("%address%", address), false);
                    }
                } else {
                    randomUtils.sendUser(sender, CacheConf.AddressLimiterDisabled, false);
                }
            } else {
                randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            }
        } else {
            randomUtils.sendUser(sender, CacheConf.YouEnteredTheCommandIncorrectly, false);
        }
        // Returning true on every path keeps Bukkit from printing the command's usage text, since
        // each branch has already sent its own message.
        return true;
    }
}
