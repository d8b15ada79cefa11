/*
 * Runs configurable web checks against a player's name, UUID and address, and kicks the player
 * when a JSON response matches. customkick.yml is read once in the constructor, and its Enabled
 * flag and CustomKick section gate all checks. handleCheckCustomKick answers from a per-address
 * verdict cache when it can. Otherwise it walks every configured check on an async task:
 * placeholders are filled into the URL, kick reason, JSON path and whitelist, the JSON is fetched,
 * and handleJsonTasks compares it, kicks on a match and records the verdict.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class CustomKickMethods {

  private final CreateConf createConf;
  private final JsonFetcher jsonFetcher;
  private final TaskUtils taskUtils;
  private final RandomUtils randomUtils;
  private final FileConfiguration conf;
  private final ConfigurationSection customKickSection;
  private final boolean checkEnabled;
  private final Set<String> customKickSectionKey;
  /**
   * Verdicts are keyed by address and written from the fetch callbacks. A kick verdict is never
   * replaced by a negative one, and a negative verdict is only replaced by a kick.
   */
  private final ConcurrentHashMap<String, KickUtils> kickCache;

  public CustomKickMethods(final Main main) {
    if (main == null || (this.createConf = main.getCreateConf()) == null
        || (this.jsonFetcher = main.getJsonFetcher()) == null
        || (this.taskUtils = main.getTaskUtils()) == null
        || (this.randomUtils = main.getRandomUtils()) == null) {
      throw new NullPointerException("CustomKickMethods class failed to load!");
    }
    // Each early return below leaves customKickSectionKey null, and handleCheckCustomKick tests
    // that to skip all checks. The final fields still have to be assigned on every path.
    this.conf = createConf.getConf("/customkick.yml");
    this.kickCache = new ConcurrentHashMap<>();
    if (conf == null) {
      randomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", true);
      this.checkEnabled = false;
      this.customKickSection = null;
      this.customKickSectionKey = null;
      return;
    }
    if (!conf.isSet("Enabled") || !conf.isBoolean("Enabled")) {
      randomUtils.sendError(
          "&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", true);
      this.checkEnabled = false;
      this.customKickSection = null;
      this.customKickSectionKey = null;
      return;
    }
    this.checkEnabled = conf.getBoolean("Enabled", false);
    this.customKickSection = conf.getConfigurationSection("CustomKick");
    if (customKickSection == null) {
      randomUtils.sendError(
          "&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", true);
      this.customKickSectionKey = null;
      return;
    }
    // Holds only the top-level check names. Each one is expected to contain a Url and a checks
    // subsection.
    this.customKickSectionKey = customKickSection.getKeys(false);
  }

  public void handleCheckCustomKick(
      final Player user, final String username, final String uuid,
      final String address) {
    if (!checkEnabled || customKickSectionKey == null) {
      return;
    }
    // Reuse the earlier verdict for this address instead of querying again
    final KickUtils cachedKick = kickCache.get(address);
    // Cached verdicts apply both ways. A negative one returns without querying again. A kick
    // verdict does not apply to a holder of its check's Permission, whose checks run instead.
    if (cachedKick != null && !(cachedKick.checkKick() && isPermissionGranted(user, cachedKick.getPermission()))) {
      if (cachedKick.checkKick()) {
        handleKick(user, username, uuid, address, cachedKick.getReason());
      }
      return;
    }
    taskUtils.runTaskAsynchronously(
        () -> handleCustomKickChecks(user, username, uuid, address));
  }

  private void handleCustomKickChecks(
      final Player user, final String username, final String uuid,
      final String address) {
    // Check sections without a Url or checks are skipped silently. All the others run, so one
    // address can trigger several fetches and kicks.
    for (final String check : customKickSectionKey) {
      final ConfigurationSection checkSection = customKickSection.getConfigurationSection(check);
      if (checkSection == null) {
        continue;
      }
      final String url = checkSection.getString("Url");
      if (url == null) {
        continue;
      }
      final String fullUrl = getPlaceholders(url, username, uuid, address);
      final ConfigurationSection checksSection = checkSection.getConfigurationSection("checks");
      if (checksSection == null) {
        continue;
      }
      handleCheckSection(user, username, uuid, address, fullUrl, checksSection);
    }
  }

  private void handleCheckSection(
      final Player user, final String username, final String uuid,
      final String address, final String fullUrl,
      final ConfigurationSection checksSection) {
    // Checks under one URL run in key order. A missing path, whitelist or kick reason abandons the
    // remaining checks for this URL, but a permission exemption skips only that one check. Every
    // check fetches fullUrl again.
    for (final String checkNumber : checksSection.getKeys(false)) {
      final ConfigurationSection checkSection = checksSection.getConfigurationSection(checkNumber);
      if (checkSection == null || isPermissionGranted(user, checkSection.getString("Permission"))) {
        continue;
      }
      final List<String> jsonPathList = checkSection.getStringList("Json-Path");
      final List<String> jsonCheckList = checkSection.getStringList("Json-Whitelist");
      if (isJsonStructureInvalid(jsonPathList, jsonCheckList)) {
        return;
      }
      final String kickReason = checkSection.getString("Kick");
      if (kickReason == null || kickReason.isEmpty()) {
        randomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", true);
        return;
      }
      final String reason = getPlaceholders(kickReason, username, uuid, address);
      // toArray gives fresh arrays, so the in-place substitution in getStructure does not change
      // the configured lists.
      final String[] jsonPath = getStructure(jsonPathList.toArray(new String[0]), username, uuid, address);
      final String[] jsonCheck = getStructure(jsonCheckList.toArray(new String[0]), username, uuid, address);
      // When fetchJson reports that the request could not start, the player is kicked with a fixed
      // reason through runTaskSynchronously rather than being let through.
      if (!jsonFetcher.fetchJson(fullUrl, json ->
          handleJsonTasks(user, username, uuid, address, reason, checkSection.getString("Permission"), json,
              jsonPath, jsonCheck), true)) {
        handleKickSynchronously(user, username, uuid, address, "Failed to initiate Json fetch!");
        return;
      }
    }
  }

  private boolean isPermissionGranted(
      final Player user, final String checkPermission) {
    // A null Permission exempts nobody.
    if (checkPermission != null && user.hasPermission(checkPermission)) {
      return true;
    }
    return false;
  }

  private boolean isJsonStructureInvalid(
      final List<String> jsonPathList, final List<String> jsonCheckList) {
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

  private String[] getStructure(
      final String[] structure, final String username, final String uuid,
      final String address) {
    for (int i = 0; i < structure.length; i++) {
      structure[i] = getPlaceholders(structure[i], username, uuid, address);
    }
    return structure;
  }

  private void handleJsonTasks(
      final Player user, final String username, final String uuid,
      final String address, final String kickReason, final String permission, final JsonObject json,
      String[] jsonPath, String[] jsonCheck) {
    final KickUtils cachedKick = kickCache.get(address);
    // On a match the player is kicked. The verdict is stored unless a kick verdict already exists,
    // in which case the original reason and permission are kept.
    if (jsonFetcher.checkJson(json, jsonPath, jsonCheck, false)) {
      handleKick(user, username, uuid, address, kickReason);
      if (cachedKick == null || !cachedKick.checkKick()) {
        kickCache.put(address, new KickUtils(true, kickReason, permission));
      }
      return;
    }
    if (cachedKick == null) {
      kickCache.put(address, new KickUtils(false, kickReason, permission));
    }
  }

  private void handleKickSynchronously(
      final Player user, final String username, final String uuid,
      final String address, final String reason) {
    taskUtils.runTaskSynchronously(() -> handleKick(user, username, uuid, address, reason));
  }

  private void handleKick(
      final Player user, final String username, final String uuid,
      final String address, final String reason) {
    // Players who have already left are skipped, so a late verdict for them only updates the
    // cache.
    if (user != null && user.isOnline()) {
      randomUtils.disconnect(user, reason);
      ConsoleUtils.sendInfo("&8[&5Notification&8] §e" + username + " &8(&c" + address
          + "&8) &fkick successful: &b" + reason);
    }
  }

  private String getPlaceholders(
      String text, String username, String uuid,
      String address) {
    if (text.contains("%")) {
      text = text
          .replace("%name%", username)
          .replace("%uuid%", uuid)
          .replace("%address%", address);
    }
    return text;
  }
}
