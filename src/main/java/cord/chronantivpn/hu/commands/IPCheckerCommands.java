/*
 * Handles the player-only lookup command, which reports what the plugin's checks say about one
 * address. Once the sender type, the permission and the address pass, JSON data for the address is
 * fetched, and a socket check runs inside that callback. Both results are then combined into one
 * reply. A failed JSON status gives a short reply; otherwise the reply fills seven placeholders,
 * {0} to {6}, from VPNChecker's country, proxy and VPN checks and the socket result.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.fetcher.SocketFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class IPCheckerCommands extends Command {

    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final RandomUtils randomUtils;

    public IPCheckerCommands(final Main main, final String command) {
        super(command);
        if (main != null
                && (this.jsonFetcher = main.getJsonFetcher()) != null
                && (this.socketFetcher = main.getSocketFetcher()) != null
                && (this.ipChecker = main.getIPChecker()) != null
                && (this.vpnChecker = main.getVPNChecker()) != null
                && (this.randomUtils = main.getRandomUtils()) != null) {
        } else {
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    @Override
    public void execute(final CommandSender sender, final String[] split) {
        // Console and other non-player senders are refused before the permission check.
        if (!(sender instanceof ProxiedPlayer)) {
            this.randomUtils.sendUser(sender, CacheConf.YouCannotSendCommandsFromTheConsole);
            return;
        }
        if (!this.randomUtils.hasPermission(sender, "chronantivpn.checker")) {
            this.randomUtils.sendUser(sender, CacheConf.YouDoNotHaveAccessToThisCommand);
            return;
        }
        if (split.length == 0) {
            this.randomUtils.sendUser(sender, CacheConf.CheckerHelp);
            return;
        }
        // Only the first argument is used, and any further arguments are ignored.
        final String address = split[0];
        // The URL is built from the raw argument before validation, and that same string is passed
        // to getJson below.
        final String url = this.jsonFetcher.getWebsiteUrl(address);
        if (this.ipChecker.isUnresolved(sender, address, false, true)) return;
        this.randomUtils.sendUser(sender, CacheConf.JsonDataRetrievalStarted);
        this.jsonFetcher.getJson(address, 1, url, json -> {
            this.randomUtils.sendUser(sender, CacheConf.SocketDataRetrievalStarted);
            // The socket check starts only inside the JSON callback, so both results are in scope
            // together when the reply is built.
            this.socketFetcher.checkSocket(address, socketResult -> {
                final Boolean checkStatus = this.jsonFetcher.checkStatus(json);
                // checkStatus is unboxed here. When it is false, the VPN and country checks are
                // skipped and only the status and socket result are reported.
                if (!checkStatus) {
                    this.randomUtils.sendUser(sender, CacheConf.UserCheckUnsuccessful
                            .replace("{0}", address)
                            .replace("{1}", this.randomUtils.getBoolean(checkStatus))
                            .replace("{2}", this.randomUtils.getBoolean(socketResult)));
                    return;
                }
                // The ISO code is fetched once and reused for both the country check and the {3}
                // placeholder.
                final String isocode = this.vpnChecker.getIsoCode(json, address);
                this.randomUtils.sendUser(sender, CacheConf.UserCheckSuccessful
                        .replace("{0}", address)
                        .replace("{1}", this.randomUtils.getBoolean(checkStatus))
                        .replace("{2}", this.randomUtils.getBoolean(this.vpnChecker.checkCOUNTRY(isocode)))
                        .replace("{3}", isocode)
                        .replace("{4}", this.randomUtils.getBoolean(this.vpnChecker.checkUsePROXY(json, address)))
                        .replace("{5}", this.randomUtils.getBoolean(this.vpnChecker.checkUseVPN(json, address)))
                        .replace("{6}", this.randomUtils.getBoolean(socketResult)));
            });
        });
    }
}
