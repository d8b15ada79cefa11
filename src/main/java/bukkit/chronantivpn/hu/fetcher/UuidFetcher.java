/*
 * Resolves a player name to a UUID string and checks the result before returning it. In online
 * mode the ID comes from the Mojang profile endpoint, and in offline mode it is derived from the
 * name. A public lookup validates the name, returns a live in-memory cache hit if there is one,
 * and otherwise runs the mode-specific generator. It then checks the result's length, dashed form
 * and version, and caches it only if it passes. In online mode, fetched IDs are also written to
 * the userdata file and saved, so later lookups read the file before using the network. Failures
 * are logged to the console and return CacheConf.Unknown instead of throwing.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class UuidFetcher {

  private final JsonFetcher jsonFetcher;
  private final CreateUserdata createUserdata;
  private final TaskUtils taskUtils;
  private final RandomUtils randomUtils;
  private final boolean checkOnlineMode;
  /**
   * Maps each name to its resolved UUID. Entries whose CacheUtils reports expiration count as
   * absent and are replaced on the next successful resolve.
   */
  private final ConcurrentHashMap<String, CacheUtils<String>> cacheUuid;

  public UuidFetcher(final Main main, final boolean checkOnlineMode) {
    // Each field is assigned inside the condition, so a null from any getter ends the chain and
    // the constructor throws rather than leaving that field null.
    if (main == null || (this.jsonFetcher = main.getJsonFetcher()) == null
        || (this.createUserdata = main.getCreateUserdata()) == null
        || (this.taskUtils = main.getTaskUtils()) == null
        || (this.randomUtils = main.getRandomUtils()) == null) {
      throw new NullPointerException("UuidFetcher class failed to load!");
    }
    this.checkOnlineMode = checkOnlineMode;
    this.cacheUuid = new ConcurrentHashMap<>();
  }

  public String getWebsiteUrl(final String name) {
    return "https://api.mojang.com/users/profiles/minecraft/" + name;
  }

  /**
   * The blocking lookup runs on an async task, and its result reaches the consumer through
   * RandomUtils.callback. The method returns false only for a null name, and then no task is
   * scheduled and the consumer is never called.
   */
  public boolean getOfflineUuid(
      final String name, final Consumer<String> consumer, final boolean checkSynchronously) {
    if (name != null) {
      taskUtils.runTaskAsynchronously(
          () -> randomUtils.callback(consumer, getOfflineUuid(name), checkSynchronously));
      return true;
    }
    return false;
  }

  /**
   * The order matters: validate the name, then try a live cache hit, then take the mode-specific
   * path. A cached value is returned without being checked again.
   */
  public String getOfflineUuid(final String name) {
    if (!isValidName(null, name, true)) {
      return CacheConf.Unknown;
    }
    if (isUuidCached(name)) {
      return getCachedUuid(name);
    }
    if (checkOnlineMode) {
      return handleOnlineMode(name);
    }
    return handleOfflineMode(name);
  }

  /**
   * The name must be non-blank, 3 to 16 characters long, and made only of ASCII letters, digits
   * and underscore. For example, "ab" fails on length and "a-b" fails on characters. Each failure
   * sends its own configured message and returns false.
   */
  public boolean isValidName(
      final CommandSender user, final String name, final boolean checkConsole) {
    if (name == null || name.trim().isEmpty()) {
      randomUtils.sendError(user, CacheConf.UsernameCannotBeNullOrEmpty, checkConsole);
      return false;
    }
    if (name.length() < 3 || name.length() > 16) {
      randomUtils.sendError(user, CacheConf.YourUsernameSizeIsInvalid, checkConsole);
      return false;
    }
    if (!name.matches("[a-zA-Z0-9_]+")) {
      randomUtils.sendError(user, CacheConf.UsernameCannotContainSpecialCharacters, checkConsole);
      return false;
    }
    return true;
  }

  private boolean isUuidCached(final String name) {
    if (!cacheUuid.containsKey(name) || cacheUuid.get(name).isExpiration()) {
      return false;
    }
    return true;
  }

  private String getCachedUuid(final String name) {
    return cacheUuid.get(name).getValue();
  }

  private boolean isUuidConf(final FileConfiguration conf, final String name) {
    if (conf == null || !conf.isSet(name)) {
      return false;
    }
    return true;
  }

  private String getConfUuid(final FileConfiguration conf, final String name) {
    return createUserdata.getText(conf, name);
  }

  /**
   * Size is checked on the raw value, before dashes are added. Online IDs arrive with 32
   * characters and become 36 after formatUuid, while offline ones already have 36.
   */
  private String getValidUuid(
      String uuid, final int size, final int version, final boolean format) {
    if (checkSize(uuid, size)) {
      if (format) {
        uuid = formatUuid(uuid);
      }
      if (isValidUuid(uuid, version)) {
        return uuid;
      }
    }
    return CacheConf.Unknown;
  }

  /**
   * Only a value that passed validation is cached, so a failed lookup is tried again on the next
   * call instead of being remembered.
   */
  private String get(
      final String name,
      String uuid,
      final int size,
      final int version,
      final boolean format) {
    uuid = getValidUuid(uuid, size, version, format);
    if (!isUnresolved(uuid)) {
      saveOfflineUuid(name, uuid);
    }
    return uuid;
  }

  private String handleOfflineMode(final String name) {
    return get(name, handleGenerateOfflineUuid(name), 36, 3, false);
  }

  private String handleOnlineMode(final String name) {
    return get(name, handleGenerateOnlineUuid(name), 32, 4, true);
  }

  private boolean checkSize(final String uuid, final int size) {
    if (uuid == null || uuid.trim().isEmpty()) {
      randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
      return false;
    }
    if (isUnresolved(uuid)) {
      randomUtils.sendConsoleError("&cError! &cUnknown UUID creation!", false);
      return false;
    }
    if (uuid.length() != size) {
      randomUtils.sendConsoleError("&cError! &cThe size of UUID must be " + size + " characters!", false);
      return false;
    }
    return true;
  }

  private boolean isValidUuid(final String uuid, final int version) {
    if (!isValidUuidFormat(uuid)) {
      randomUtils.sendConsoleError("&cError! &cInvalid UUID format!", false);
      return false;
    }
    try {
      final UUID id = UUID.fromString(uuid);
      if (id.version() == version) {
        return true;
      }
      randomUtils.sendConsoleError("&cError! &cIncorrect UUID version!", false);
    } catch (final IllegalArgumentException ex) {
      randomUtils.sendConsoleError("&cError! &cUUID format is incorrect!", ex, false);
    }
    return false;
  }

  private boolean isValidUuidFormat(final String uuid) {
    return uuid.matches("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}");
  }

  private String formatUuid(final String uuid) {
    // Inserts dashes in an 8-4-4-4-12 pattern, so aaaaaaaabbbbccccddddeeeeeeeeeeee becomes
    // aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.
    return uuid.replaceFirst(
        "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
  }

  /**
   * The profile JSON is fetched only when userdata has no entry for the name. A fetched id is
   * stored before it is returned. A stored value is returned as is here, but it still passes
   * through getValidUuid in get.
   */
  private String handleGenerateOnlineUuid(final String name) {
    final FileConfiguration conf = createUserdata.getUserdata(false);
    if (!isUuidConf(conf, name)) {
      final JsonObject json = jsonFetcher.fetchJson(getWebsiteUrl(name));
      if (json == null) {
        randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
        return CacheConf.Unknown;
      }
      final String uuid = jsonFetcher.getResult(json, "id");
      if (isUnresolved(uuid)) {
        randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
        return CacheConf.Unknown;
      }
      confOfflineUuid(conf, name, uuid);
      return uuid;
    }
    return getConfUuid(conf, name);
  }

  private String handleGenerateOfflineUuid(final String name) {
    try {
      // Hashes "OfflinePlayer:" plus the name in UTF-8. This is the derivation Minecraft servers
      // use for offline-mode players, and it yields version 3.
      return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
          .getBytes(Charsets.UTF_8)).toString();
    } catch (final IllegalArgumentException ex) {
      randomUtils.sendConsoleError("&cError! &cThe UUID creation failed!", ex, false);
      return CacheConf.Unknown;
    }
  }

  private void saveOfflineUuid(
      final String name, final String uuid) {
    if (name == null || uuid == null) {
      randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
      return;
    }
    // If a live entry already exists it is kept, and the new value is only logged beside it and
    // then discarded.
    if (isUuidCached(name)) {
      randomUtils.sendConsoleError("&cError! &5" + name + " &cUUID has been saved already!"
          + "\n&f &8» &fCached UUID: &b" + getCachedUuid(name)
          + "\n&f &8» &fUncached UUID: &b" + uuid
          + "\n&f &8» &fExpiration: &b" + cacheUuid.get(name).getExpirationFormatted(), false);
      return;
    }
    randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'"
        + name + "' &fretrieved and cached successfully!", false);
    cacheUuid.put(name, new CacheUtils<>(uuid));
  }

  /**
   * Synchronized on this instance so that async lookups do not interleave the check, set and save
   * on the shared userdata file.
   */
  private synchronized void confOfflineUuid(
      final FileConfiguration conf, final String name,
      final String uuid) {
    if (name == null || uuid == null) {
      randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
      return;
    }
    if (isUuidConf(conf, name)) {
      randomUtils.sendConsoleError("&cError! &5" + name + " &cUUID has been saved already!"
          + "\n&f &8» &fSaved UUID: &b" + getConfUuid(conf, name)
          + "\n&f &8» &fUnsaved UUID: &b" + uuid, false);
      return;
    }
    // isUuidConf returns false for a null conf, so this guard is the one that stops the write when
    // userdata did not load.
    if (conf == null) {
      return;
    }
    randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'"
        + name + "' &fretrieved and conf successfully!", false);
    conf.set(name, uuid);
    createUserdata.saveUserdata(false);
  }

  public boolean getOnlineUuid(
      final Player user, final Consumer<String> consumer, final boolean checkSynchronously) {
    if (user != null) {
      taskUtils.runTaskAsynchronously(
          () -> randomUtils.callback(consumer, getOnlineUuid(user), checkSynchronously));
      return true;
    }
    return false;
  }

  /**
   * Validates the UUID the server already assigned instead of looking it up. It must be 36
   * characters, version 4 when online checking is on and 3 otherwise. The result is not cached.
   */
  public String getOnlineUuid(final Player user) {
    if (user == null) {
      randomUtils.sendConsoleError("&cError! &cUser cannot be null!", false);
      return CacheConf.Unknown;
    }
    if (!isValidName(null, user.getName(), true)) {
      return CacheConf.Unknown;
    }
    final String uuid = user.getUniqueId().toString();
    return getValidUuid(uuid, 36, (checkOnlineMode ? 4 : 3), false);
  }

  public boolean isUnresolved(final String uuid) {
    return jsonFetcher.checkUnknown(uuid, true);
  }
}
