/*
 * Decides whether a joining player may stay by running checks in a fixed order. The order is name,
 * online UUID, host address, proxy-check answer, stored userdata, exception list, address limiter
 * and address change. When the answer is accepted, country change, VPN and country whitelist
 * follow, then an open-port probe and finally the custom checks. The first failing check ends the
 * chain. Per-player and per-address state lives in the checkers, and several checks record the
 * join as they run, so their order decides what gets recorded.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.AddressLimiterChecker;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.SocketFetcher;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.entity.Player;

/**
 * Runs the anti-VPN checks as a chain of callbacks, where each step starts the next lookup and
 * continues in its callback. If a lookup cannot be started, the player is disconnected with a
 * fixed message. Every step after a lookup runs on the main thread, so each kick does too.
 */
public class KickMethods {

    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final DiscordNotification discordNotification;
    private final CustomKickMethods customKickMethods;

    /**
     * Each getter must already return its object here, so Main has to build these dependencies
     * before KickMethods; the first null one aborts with the exception below.
     */
    public KickMethods(Main main) {
        if (main == null
                || (createUserdata = main.getCreateUserdata()) == null
                || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (ipChecker = main.getIPChecker()) == null
                || (vpnChecker = main.getVPNChecker()) == null
                || (jsonFetcher = main.getJsonFetcher()) == null
                || (socketFetcher = main.getSocketFetcher()) == null
                || (uuidFetcher = main.getUuidFetcher()) == null
                || (randomUtils = main.getRandomUtils()) == null
                || (discordNotification = main.getDiscordNotification()) == null
                || (customKickMethods = main.getCustomKickMethods()) == null) {
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    /**
     * Starts the chain for one player; only the name check runs on the calling thread, and the
     * rest continues in the UUID fetch callback.
     */
    public void handleCheckAntiVPN(Player user) {
        String name = user.getName();
        if (!uuidFetcher.isValidName(null, name, true)) {
            randomUtils.disconnect(user, CacheConf.IncorrectUsername);
            return;
        }
        if (!uuidFetcher.getOnlineUuid(user,
                uuid -> handleUuidTasks(user, name, uuid), true)) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
            return;
        }
    }

    private void handleUuidTasks(Player user, String name, String uuid) {
        if (uuidFetcher.isUnresolved(uuid)) {
            // Unlike handleKick, a plain disconnect sends no Discord or broadcast notification.
            randomUtils.disconnect(user, CacheConf.FailedToRetrieveUuid);
            return;
        }
        if (!ipChecker.getHostAddress(user.getAddress(),
                address -> handleAddressTasks(user, name, uuid, address), true)) {
            // getHostAddress is false only for a null socket address, so neither address nor
            // country is known and both are reported as Unknown.
            handleKick(user, name, uuid, CacheConf.Unknown, CacheConf.Unknown, CacheConf.NullAddressDetected, "UNRESOLVED", true);
            return;
        }
    }

    private void handleAddressTasks(Player user, String name, String uuid, String address) {
        String url = jsonFetcher.getWebsiteUrl(address);
        if (!jsonFetcher.getJson(address, 1, url,
                json -> handleJsonTasks(user, name, uuid, address, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
            return;
        }
    }

    private void handleJsonTasks(Player user, String name, String uuid, String address, JsonObject json) {
        // The country code is read first so the UNRESOLVED kick below can still report it; an
        // Unknown address from getHostAddress fails isUnresolved, and the null sender and false
        // flags keep that check silent.
        String iso = vpnChecker.getIsoCode(json, address);
        if (ipChecker.isUnresolved(null, address, false, false)) {
            handleKick(user, name, uuid, address, iso, CacheConf.NullAddressDetected, "UNRESOLVED", true);
            return;
        }
        if (!createUserdata.getReason(name, uuid, address, true,
                userdata -> handleUserdataTasks(user, name, uuid, address, iso, userdata, json),
                true)) {
            randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            return;
        }
    }

    private void handleUserdataTasks(Player user, String name, String uuid, String address, String iso, String[] userdata, JsonObject json) {
        // userdata[0] marks a blacklisted player, true only for the text true in any case, and
        // userdata[1] is the stored reason. The blacklist comes before the exception list, so an
        // excepted address does not help a blacklisted player.
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.broadcast(CacheConf.ConnectionUnsuccessful.replace("%name%", name), false);
            handleKick(user, name, uuid, address, iso, userdata[1], "BLACKLIST", true);
            return;
        }
        // An excepted address returns before the limiter and change checks, so it is neither
        // counted nor recorded, and no socket or custom check runs.
        if (vpnChecker.checkException(address)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }
        // The name stays recorded even if a later check kicks. With MaxCount 2, a third distinct
        // name makes the size 3 and is kicked, and from then on every join from that address, even
        // by the first two names, is kicked until its entry is removed.
        if (addressLimiterChecker.checkAddressCount(address, name)) {
            handleKick(user, name, uuid, address, iso, CacheConf.ExcessiveConnectionsDetectedFromThisAddress, "LIMITER", false);
            return;
        }
        if (ipChecker.checkCHANGE(address, name, uuid)) {
            handleKick(user, name, uuid, address, iso, CacheConf.FailedToDeceiveTheAddress, "ADDRESS CHANGE", true);
            return;
        }
        // The three answer-based checks run only when checkStatus accepts the answer; otherwise
        // the player goes straight to the socket probe. The country change check comes first
        // because it records the UUID's first country code.
        if (jsonFetcher.checkStatus(json)) {
            if (vpnChecker.checkCHANGE(iso, name, uuid)) {
                handleKick(user, name, uuid, address, iso, CacheConf.FailedToDeceiveTheIsocode, "COUNTRY CHANGE", true);
                return;
            }
            if (vpnChecker.checkVPN(json, address)) {
                // Unlike the change and limiter kicks, VPN and country kicks go through
                // handleBlacklist, which creates a userdata entry with the reason first.
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BlockedOnTheServerVpn, "VPN", true);
                return;
            }
            if (vpnChecker.checkCOUNTRY(iso)) {
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BlockedOnTheServerIsocode, "COUNTRY", true);
                return;
            }
        }
        // The port probe comes last since it may try every configured port, each waiting up to
        // SetSocketTimeout seconds.
        if (!socketFetcher.checkSocket(address,
                checkSocket -> handleSocketTasks(user, name, uuid, address, iso, checkSocket), true)) {
            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
            return;
        }
    }

    private void handleSocketTasks(Player user, String name, String uuid, String address, String iso, boolean checkSocket) {
        if (checkSocket) {
            // An open port counts as a proxy and is blacklisted with the VPN reason; only a player
            // who passes every check reaches the custom checks.
            handleBlacklist(user, name, uuid, address, iso, CacheConf.BlockedOnTheServerVpn, "SOCKET", true);
            return;
        } else {
            customKickMethods.handleCheckCustomKick(user, name, uuid, address);
            return;
        }
    }

    private void handleKick(Player user, String name, String uuid, String address, String iso,
                            String reason, String mode, Boolean checkNotification) {
        // A player who left before the callback ran is neither notified about nor kicked.
        // Notifications go out before the kick, Discord first.
        if (user != null && user.isOnline()) {
            discordNotification.sendDiscord(mode, name, address, iso);
            sendNotification(name, iso, address, mode, checkNotification);
            randomUtils.disconnect(user, reason);
        }
    }

    private void handleBlacklist(Player user, String name, String uuid, String address, String iso,
                                 String reason, String mode, Boolean checkNotification) {
        createUserdata.automaticUserdataCreate(name, uuid, address, reason, true);
        handleKick(user, name, uuid, address, iso, reason, mode, checkNotification);
    }

    private void sendNotification(String name, String iso, String address, String mode, Boolean checkNotification) {
        // True gives the anti-VPN text with user, country and mode. False, used only by the
        // limiter, gives the address text with the names recorded for it joined by commas, such as
        // A, B, C.
        String notification = checkNotification ?
                CacheConf.AntiVpnNotification.replace("%user%", name).replace("%isocode%", iso).replace("%mode%", mode) :
                CacheConf.AddressLimiterNotification.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address));
        randomUtils.broadcast(notification, false);
        ConsoleUtils.sendInfo(notification);
    }
}
