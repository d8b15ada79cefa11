/*
 * Lets a player check one address on demand. Console senders, players without permission and
 * players who give no argument are each turned away before any lookup. The lookup chains two
 * asynchronous steps: JsonFetcher fetches the JSON data, and only inside its callback does
 * SocketFetcher probe the address. Both results then meet in one reply, with VPNChecker reading
 * the country, proxy and VPN flags from the JSON.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.SocketFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IPCheckerCommands implements CommandExecutor {

    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final RandomUtils randomUtils;

    public IPCheckerCommands(Main main) {
        if (main == null || (jsonFetcher = main.getJsonFetcher()) == null || (socketFetcher = main.getSocketFetcher()) == null || (ipChecker = main.getIPChecker()) == null || (vpnChecker = main.getVPNChecker()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // The guards run in a fixed order: a console sender is refused before its permission is
        // tested, and help is shown only to permitted players.
        if (!(sender instanceof Player)) {
            randomUtils.sendUser(sender, CacheConf.YouCannotSendCommandsFromTheConsole, false);
            return true;
        }
        if (!randomUtils.hasPermission(sender, "chronantivpn.checker")) {
            randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand, false);
            return true;
        }
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.CheckerHelp, false);
            return true;
        }

        // Only the first argument is used; any extra arguments are ignored.
        String address = split[0];
        // The URL is built before the address is validated, so it is computed even for input that
        // the next check rejects.
        String url = jsonFetcher.getWebsiteUrl(address);

        if (ipChecker.isUnresolved(sender, address, false, true)) {
            return true;
        }

        randomUtils.sendUser(sender, CacheConf.JsonDataRetrievalStarted, false);
        // The socket check is nested in the JSON callback, so it starts only after the JSON
        // arrives, and both results are available together when the reply is built.
        jsonFetcher.getJson(address, 1, url, (json) -> {
            randomUtils.sendUser(sender, CacheConf.SocketDataRetrievalStarted, false);
            socketFetcher.checkSocket(address, (socketResult) -> {
                Boolean checkStatus = jsonFetcher.checkStatus(json);
                // When the JSON status check fails, the short message reports only the address,
                // the status and the socket result; the country, proxy and VPN lookups are
                // skipped.
                if (!checkStatus) {
                    randomUtils.sendUser(sender, CacheConf.UserCheckUnsuccessful
                            .replace("{0}", address)
                            .replace("{1}", randomUtils.getBoolean(checkStatus))
                            .replace("{2}", randomUtils.getBoolean(socketResult)), false);
                } else {
                    // The ISO code is read once and used twice: the country check fills {2}, and
                    // the raw code fills {3}.
                    String isocode = vpnChecker.getIsoCode(json, address);

                    randomUtils.sendUser(sender, CacheConf.UserCheckSuccessful
                            .replace("{0}", address)
                            .replace("{1}", randomUtils.getBoolean(checkStatus))
                            .replace("{2}", randomUtils.getBoolean(vpnChecker.checkCOUNTRY(isocode)))
                            .replace("{3}", isocode)
                            .replace("{4}", randomUtils.getBoolean(vpnChecker.checkUsePROXY(json, address)))
                            .replace("{5}", randomUtils.getBoolean(vpnChecker.checkUseVPN(json, address)))
                            .replace("{6}", randomUtils.getBoolean(socketResult)), false);
                }
            }, true);
        }, true);
        // The method returns as soon as the fetch is scheduled; the sender receives the result
        // later from the nested callbacks.
        return true;
    }
}
