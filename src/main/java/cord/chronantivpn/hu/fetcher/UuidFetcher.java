/*
 * Resolves a player name to a UUID string and returns CacheConf.Unknown whenever a step fails. The
 * name is validated first, then looked up in an in-memory cache with expiring entries. On a cache
 * miss, online mode reads the persistent userdata config or the Mojang profile API, while offline
 * mode derives the UUID from the name locally. Every candidate passes the same size, format and
 * version checks before it is cached. The callback variants run the same lookups on a task from
 * TaskUtils and hand the result to a Consumer.
 */
package cord.chronantivpn.hu.fetcher;

import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class UuidFetcher {

    private final JsonFetcher jsonFetcher;
    private final CreateUserdata createUserdata;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    /**
     * Chooses the lookup path: true means a Mojang id that must be version 4, false means a
     * name-derived UUID that must be version 3.
     */
    private final boolean checkOnlineMode;
    /**
     * Keyed by the name exactly as passed, so names that differ only in case get separate entries.
     * Expired entries are not removed here, but saveOfflineUuid overwrites them because
     * isUuidCached reports them as missing.
     */
    private final ConcurrentHashMap<String, CacheUtils<String>> cacheUuid;

    public UuidFetcher(Main main, boolean checkOnlineMode) {

        // The final fields are assigned inside the condition, and short-circuiting stops at the
        // first null so the constructor throws before using a missing dependency.
        if (main == null ||
            (jsonFetcher = main.getJsonFetcher()) == null ||
            (createUserdata = main.getCreateUserdata()) == null ||
            (taskUtils = main.getTaskUtils()) == null ||
            (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("UuidFetcher class failed to load!");
        }

        this.checkOnlineMode = checkOnlineMode;
        this.cacheUuid = new ConcurrentHashMap<>();
    }

    public String getWebsiteUrl(final String name) {
        return "https://api.mojang.com/users/profiles/minecraft/" + name;
    }

    /**
     * Returns true once the task is scheduled, and the consumer then runs on that task rather than
     * on the caller's thread. A null name returns false and never calls the consumer.
     */
    public boolean getOfflineUuid(final String name, final Consumer<String> consumer) {
        if (name != null) {
            taskUtils.runTaskAsynchronously(() -> consumer.accept(getOfflineUuid(name)));
            return true;
        }
        return false;
    }

    public String getOfflineUuid(final String name) {
        // Errors are sent with a null user and checkConsole true, so validation messages from this
        // path do not go back to a player.
        if (!isValidName(null, name, true))
            return CacheConf.Unknown;

        if (isUuidCached(name))
            return getCachedUuid(name);

        if (checkOnlineMode)
            return handleOnlineMode(name);
        return handleOfflineMode(name);
    }

    /**
     * The checks run in order: not blank, a length of 3 to 16 on the untrimmed name, then only
     * letters, digits and underscore. For example "ab" fails on length, and " ab" passes the blank
     * and length checks (length 3) but fails the pattern because of the space.
     */
    public boolean isValidName(final CommandSender user, final String name, final boolean checkConsole) {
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
        return cacheUuid.containsKey(name) && !cacheUuid.get(name).isExpiration();
    }

    private String getCachedUuid(final String name) {
        return cacheUuid.get(name).getValue();
    }

    private boolean isUuidConf(final Configuration conf, final String name) {
        return conf != null && conf.contains(name);
    }

    private String getConfUuid(final Configuration conf, final String name) {
        return createUserdata.getText(conf, name);
    }

    /**
     * The size is checked before formatting because Mojang ids arrive undashed: 32 characters
     * become 36 after formatUuid, and only then are the dashed format and version tested.
     */
    private String getValidUuid(String uuid, final int size, final int version, final boolean format) {
        if (checkSize(uuid, size)) {
            if (format)
                uuid = formatUuid(uuid);

            if (isValidUuid(uuid, version))
                return uuid;
        }
        return CacheConf.Unknown;

    }

    /**
     * Only values that passed validation are cached, so a failed lookup returns Unknown and is
     * retried on the next call instead of being remembered.
     */
    private String get(final String name, String uuid, final int size, final int version, final boolean format) {
        uuid = getValidUuid(uuid, size, version, format);
        if (!isUnresolved(uuid))
            saveOfflineUuid(name, uuid);
        return uuid;
    }

    private String handleOfflineMode(final String name) {
        // UUID.toString always yields the 36-character dashed form, and nameUUIDFromBytes sets
        // version 3, which is why these arguments are used.
        return get(name, handleGenerateOfflineUuid(name), 36, 3, false);
    }

    private String handleOnlineMode(final String name) {
        // Mojang returns the id without dashes (32 characters)
        return get(name, handleGenerateOnlineUuid(name), 32, 4, true);
    }

    private boolean checkSize(final String uuid, final int size) {
        if (uuid == null || uuid.trim().isEmpty()) {
            randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
            return false;

        }
        // isUnresolved also rejects the placeholder values that failed steps return.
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
            if (id.version() != version) {
                randomUtils.sendConsoleError("&cError! &cIncorrect UUID version!", false);
                return false;

            }
        }
        catch (IllegalArgumentException ex) {
            randomUtils.sendConsoleError("&cError! &cUUID format is incorrect!", ex, false);
            return false;

        }
        return true;

    }

    private boolean isValidUuidFormat(final String uuid) {
        // \w also admits letters beyond hex and underscore; UUID.fromString in isValidUuid rejects
        // those by throwing, which is caught there.
        return uuid.matches("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}");
    }

    // Inserts the dashes into an undashed 32-character UUID
    private String formatUuid(final String uuid) {
        return uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    private String handleGenerateOnlineUuid(final String name) {
        // The userdata config works as a cache that persists across restarts. A hit there skips
        // the HTTP request, and the value still goes through the checks in get.
        final Configuration conf = createUserdata.getUserdata(false);
        if (!isUuidConf(conf, name)) {
            final JsonObject json = jsonFetcher.fetchJson(getWebsiteUrl(name));
            if (json == null) {
                randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                return CacheConf.Unknown;
            }
            String uuid = jsonFetcher.getResult(json, "id");
            if (isUnresolved(uuid)) {
                randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
                return CacheConf.Unknown;

            }
            // The raw undashed id is stored, so a later config hit still has the 32 characters
            // that handleOnlineMode expects.
            confOfflineUuid(conf, name, uuid);
            return uuid;

        }
        return getConfUuid(conf, name);
    }

    private String handleGenerateOfflineUuid(final String name) {
        try {
            // nameUUIDFromBytes takes the MD5 of the bytes, so the same name always maps to the
            // same version 3 UUID.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(Charsets.UTF_8)).toString();
        }
        catch (IllegalArgumentException ex) {
            randomUtils.sendConsoleError("&cError! &cThe UUID creation failed!", ex, false);
            return CacheConf.Unknown;
        }
    }

    private void saveOfflineUuid(final String name, final String uuid) {
        // An unexpired entry is kept and the new value is only logged beside it. The first stored
        // value therefore wins until it expires.
        if (name == null || uuid == null)
            randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);

        else if (isUuidCached(name))
            randomUtils.sendConsoleError("&cError! " +
                "&5" + name + " &cUUID has been saved already!" +
                "\n&f &8» &fCached UUID: &b" + getCachedUuid(name) +
                "\n&f &8» &fUncached UUID: &b" + uuid +
                "\n&f &8» &fExpiration: &b" + cacheUuid.get(name).getExpirationFormatted(), false);

        else {
            randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + name + "' &fretrieved and cached successfully!", false);
            cacheUuid.put(name, new CacheUtils<>(uuid));

        }
    }

    /**
     * Synchronized on this instance so that concurrent async lookups serialize their writes to
     * userdata. The presence check is repeated inside, so a name saved by another task in the
     * meantime is not written twice.
     */
    private synchronized void confOfflineUuid(Configuration conf, final String name, final String uuid) {
        if (name == null || uuid == null)
            randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);

        else if (isUuidConf(conf, name))
            randomUtils.sendConsoleError("&cError! " +
                "&5" + name + " &cUUID has been saved already!" +
                "\n&f &8» &fSaved UUID: &b" + getConfUuid(conf, name) +
                "\n&f &8» &fUnsaved UUID: &b" + uuid, false);

        else if (conf != null) {
            randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + name + "' &fretrieved and conf successfully!", false);
            conf.set(name, uuid);
            createUserdata.saveUserdata(false);

        }
    }

    public boolean getOnlineUuid(final ProxiedPlayer user, final Consumer<String> consumer) {
        if (user != null) {
            taskUtils.runTaskAsynchronously(() -> consumer.accept(getOnlineUuid(user)));
            return true;
        }
        return false;
    }

    public String getOnlineUuid(final ProxiedPlayer user) {
        // The proxy-supplied UUID is validated against the version the current mode expects, but
        // it is neither fetched nor cached.
        if (user == null) {
            randomUtils.sendConsoleError("&cError! &cUser cannot be null!", false);
            return CacheConf.Unknown;

        }
        if (!isValidName(null, user.getName(), true))
            return CacheConf.Unknown;

        final String uuid = user.getUniqueId().toString();
        return getValidUuid(uuid, 36, checkOnlineMode ? 4 : 3, false);
    }

    /**
     * Every unresolved test in this class goes through this single call to
     * JsonFetcher.checkUnknown.
     */
    public boolean isUnresolved(final String uuid) {
        return jsonFetcher.checkUnknown(uuid, true);
    }
}
