/*
 * Loads custom kick rules from customkick.yml and checks joining players against remote JSON. For
 * each rule under CustomKick, the Url and each numbered entry under checks get %name%, %uuid% and
 * %address% substituted. Each entry's JSON is fetched asynchronously and tested with
 * JsonFetcher.checkJson against its Json-Path and Json-Whitelist. A player is kicked with the
 * entry's Kick text when the test passes. Outcomes are remembered per address in kickCache so
 * repeat joins can skip the web checks, and an entry's Permission lets its holders bypass it.
 */
package cord.chronantivpn.hu.kick;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CustomKickMethods {

    private final CreateConf createConf;
    private final JsonFetcher jsonFetcher;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    private final Configuration conf, customKickSection;
    /**
     * Stays false when the file or the Enabled key is missing, and it defaults to false when the
     * value is not a boolean.
     */
    private final boolean checkEnabled;
    /**
     * Null whenever the CustomKick section is absent; handleCheckCustomKick treats that as
     * disabled.
     */
    private final Collection<String> customKickSectionKey;
    /**
     * Holds one entry per address with the kick flag, reason and permission of the check that
     * produced it. Nothing here clears it, so an entry lasts as long as this object.
     */
    private final ConcurrentHashMap<String, KickUtils> kickCache;

    public CustomKickMethods(final Main main) {
        if (main == null ||
            (createConf = main.getCreateConf()) == null ||
            (jsonFetcher = main.getJsonFetcher()) == null ||
            (taskUtils = main.getTaskUtils()) == null ||
            (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }

        conf = createConf.getConf("/customkick.yml");
        kickCache = new ConcurrentHashMap<>();

        if (conf == null) {
            randomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }

        if (!conf.contains("Enabled")) {
            randomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }
        checkEnabled = conf.getBoolean("Enabled", false);

        if (!conf.contains("CustomKick")) {
            randomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", true);
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }
        customKickSection = conf.getSection("CustomKick");
        customKickSectionKey = customKickSection.getKeys();
    }

    /**
     * The cache is keyed by address, not by name. A cached address either kicks at once or skips
     * all checks, so only uncached addresses, and holders of the Permission of a cached kick's
     * check, trigger the async web checks.
     */
    public void handleCheckCustomKick(final ProxiedPlayer user, final String username, final String uuid, final String address) {
        if (!checkEnabled || customKickSectionKey == null)
            return;

        KickUtils cachedKick = kickCache.get(address);
        // For example, a cached kick for a player without its Permission kicks at once, and a
        // cached pass returns with no action. A cached kick for a player who holds the Permission
        // falls through to the full async run.
        if (cachedKick != null && !(cachedKick.checkKick() && isPermissionGranted(user, cachedKick.getPermission()))) {
            if (cachedKick.checkKick()) {
                handleKick(user, username, uuid, address, cachedKick.getReason());
            }
            return;

        }
        taskUtils.runTaskAsynchronously(() -> handleCustomKickChecks(user, username, uuid, address));
    }

    private void handleCustomKickChecks(final ProxiedPlayer user, final String username, final String uuid, final String address) {
        for (final String check : customKickSectionKey) {
            if (!customKickSection.contains(check))
                continue;

            Configuration checkSection = customKickSection.getSection(check);
            String url = checkSection.getString("Url");
            if (url == null)
                continue;

            String fullUrl = getPlaceholders(url, username, uuid, address);
            // Rules without a Url or a checks section are skipped silently, unlike the entry-level
            // errors below.
            if (!checkSection.contains("checks"))
                continue;

            Configuration checksSection = checkSection.getSection("checks");
            handleCheckSection(user, username, uuid, address, fullUrl, checksSection);
        }
    }

    private void handleCheckSection(final ProxiedPlayer user, final String username, final String uuid, final String address, final String fullUrl, final Configuration checksSection) {
        for (final String checkNumber : checksSection.getKeys()) {
            if (!checksSection.contains(checkNumber))
                continue;

            Configuration checkSection = checksSection.getSection(checkNumber);
            String permission = checkSection.getString("Permission");
            // A player holding this entry's Permission skips only this entry; the remaining
            // numbered entries still run.
            if (isPermissionGranted(user, permission))
                continue;

            List<String> jsonPathList = checkSection.getStringList("Json-Path");
            List<String> jsonCheckList = checkSection.getStringList("Json-Whitelist");
            // This uses return rather than continue, so one malformed entry also stops every later
            // entry in the same rule.
            if (isJsonStructureInvalid(jsonPathList, jsonCheckList))
                return;

            String kickReason = checkSection.getString("Kick");
            if (kickReason == null || kickReason.isEmpty()) {
                randomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", true);
                return;

            }

            String reason = getPlaceholders(kickReason, username, uuid, address);
            String[] jsonPath = getStructure(jsonPathList.toArray(new String[0]), username, uuid, address);
            String[] jsonCheck = getStructure(jsonCheckList.toArray(new String[0]), username, uuid, address);
            // Each numbered entry triggers its own fetch, even when several share the URL. If the
            // fetch cannot be started, the player is kicked with a fixed reason.
            if (!jsonFetcher.fetchJson(fullUrl, json -> handleJsonTasks(user, username, uuid, address, reason, permission, json, jsonPath, jsonCheck))) {
                handleKick(user, username, uuid, address, "Failed to initiate Json fetch!");
                return;

            }
        }
    }

    private boolean isPermissionGranted(final ProxiedPlayer user, final String checkPermission) {
        return checkPermission != null && user.hasPermission(checkPermission);
    }

    private boolean isJsonStructureInvalid(final List<String> jsonPathList, final List<String> jsonCheckList) {
        if (jsonPathList == null || jsonPathList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", true);
            return true;
        }
        if (jsonCheckList == null || jsonCheckList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON whitelist not found! &8(&5Custom kick error!&8)", true);
            return true;
        }
        return false;
    }

    /**
     * Substitutes placeholders in place and returns the same array. The arrays come from toArray,
     * so the configured lists stay unchanged.
     */
    private String[] getStructure(final String[] structure, final String username, final String uuid, final String address) {
        for (int i = 0; i < structure.length; i++)
            structure[i] = getPlaceholders(structure[i], username, uuid, address);
        return structure;
    }

    private void handleJsonTasks(final ProxiedPlayer user, final String username, final String uuid, final String address, final String kickReason, final String permission, final JsonObject json, final String[] jsonPath, final String[] jsonCheck) {
        KickUtils cachedKick = kickCache.get(address);
        if (jsonFetcher.checkJson(json, jsonPath, jsonCheck, false)) {
            handleKick(user, username, uuid, address, kickReason);
            // A match upgrades a cached pass to a kick, while an existing kick entry keeps its
            // original reason and permission.
            if (cachedKick == null || !cachedKick.checkKick())
                kickCache.put(address, new KickUtils(true, kickReason, permission));
            return;

        }
        // putIfAbsent keeps a kick recorded by an earlier entry from being replaced by a later
        // non-matching one.
        kickCache.putIfAbsent(address, new KickUtils(false, kickReason, permission));
    }

    private void handleKick(final ProxiedPlayer user, final String username, final String uuid, final String address, final String reason) {
        // Async results can arrive after the player has left, so disconnected players are skipped.
        if (user != null && user.isConnected()) {
            randomUtils.disconnect(user, reason);
            ConsoleUtils.sendInfo("&8[&5Notification&8] §e" + username + " &8(&c" + address + "&8) &fkick successful: &b" + reason);
        }
    }

    private String getPlaceholders(final String text, final String username, final String uuid, final String address) {
        // Text without % is returned as is. Otherwise username, uuid and address must be non-null,
        // because String.replace throws on a null replacement.
        if (text.contains("%")) {
            return text.replace("%name%", username)
                .replace("%uuid%", uuid)
                .replace("%address%", address);

        }
        return text;
    }
}
