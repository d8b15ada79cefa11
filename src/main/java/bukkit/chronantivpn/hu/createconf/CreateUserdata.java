/*
 * Keeps two YAML stores in the plugin data folder: data/user.yml, keyed by player name, and
 * data/uuid.yml, keyed by UUID. On every method, checkUserdata picks user.yml when true and
 * uuid.yml when false. createUserdata must run for a store before the other methods touch it,
 * because it sets the File and FileConfiguration fields they read. Each entry is a section holding
 * Username, Uuid, Address and Reason strings, read through typed getters. Writes and the async
 * reason lookup run on TaskUtils tasks and synchronize on this object, and every error reported
 * through sendError shuts the server down.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CreateUserdata {

    private final Main main;

    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    /**
     * Set only by createUserdata(true); reload, save and lookups on the name-keyed store read
     * these two fields.
     */
    private FileConfiguration confUser;
    private File fileUser;

    /**
     * Set only by createUserdata(false); the UUID-keyed counterpart of the fields above.
     */
    private FileConfiguration confUuid;
    private File fileUuid;

    public CreateUserdata(final Main main) {
        this.main = main;

        // The helpers are assigned inside the condition, and short-circuiting checks main before
        // either getter runs; any null fails construction with a NullPointerException.
        if (main == null || ((this.taskUtils = main.getTaskUtils()) == null)
                || ((this.randomUtils = main.getRandomUtils()) == null))
            throw new NullPointerException("CreateUserdata class failed to load!");

    }

    /**
     * Creates missing parent folders, then an empty file if none exists, leaving an existing file
     * untouched; any failure goes through sendError and shuts the server down.
     */
    private void createNewFile(final File file) {
        final File filePath = file.getParentFile();

        if (!filePath.exists())
            if (filePath.mkdirs())
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + file.getPath());
            else
                sendError("&cError! &eFailed to create folder: &5" + file.getPath());

        if (!file.exists()) {
            try {
                if (file.createNewFile())
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + file.getPath());
                else
                    sendError("&cError! &eFailed to create file: &5" + file.getPath());
            } catch (final IOException ex) {
                sendError("&cError! &eFailed to create the userdata file: &5" + file.getPath(), ex);
            }
        }
    }

    /**
     * Ensures the chosen file exists and loads it into memory; the loaded configuration is what
     * later lookups and saves use.
     */
    public void createUserdata(final boolean checkUserdata) {
        if (checkUserdata) {
            createNewFile(fileUser = new File(main.getDataFolder(), "data/user.yml"));

            confUser = YamlConfiguration.loadConfiguration(fileUser);
        } else {
            createNewFile(fileUuid = new File(main.getDataFolder(), "data/uuid.yml"));

            confUuid = YamlConfiguration.loadConfiguration(fileUuid);
        }
    }

    /**
     * Re-reads the file, dropping any in-memory change not yet saved.
     */
    public void reloadUserdata(final boolean checkUserdata) {
        if (checkUserdata)
            confUser = YamlConfiguration.loadConfiguration(fileUser);
        else
            confUuid = YamlConfiguration.loadConfiguration(fileUuid);
    }

    /**
     * Writes the in-memory configuration of the chosen store back to its file; an IOException is
     * logged and the server shut down.
     */
    public void saveUserdata(final boolean checkUserdata) {
        final File file = checkUserdata ? fileUser : fileUuid;

        try {
            final FileConfiguration conf = checkUserdata ? confUser : confUuid;

            conf.save(file);
        } catch (final IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + file.getPath(), ex);
        }
    }

    /**
     * Returns the configuration loaded in memory, not a fresh read; if the file has since vanished
     * from disk it reports the error, shuts the server down and returns null.
     */
    public FileConfiguration getUserdata(final boolean checkUserdata) {
        final File file = checkUserdata ? fileUser : fileUuid;

        if (!file.exists()) {
            sendError("&cError! &eFile does not exist: &5" + file.getPath());
            return null;
        }

        return checkUserdata ? confUser : confUuid;
    }

    /**
     * isSet separates a missing key, which returns null quietly, from a value of the wrong type,
     * which logs the error, shuts the server down and returns null; for example Reason stored as 5
     * read through getText is an Integer, not a String.
     */
    private <Value> Value getValue(final ConfigurationSection section, final String text, final String error,
                                   final Class<Value> clazz) {
        if (!section.isSet(text))
            return null;

        if (!(clazz.isInstance(section.get(text)))) {
            sendError(error);
            return null;
        }

        return clazz.cast(section.get(text));
    }

    /**
     * A missing stored value (null initialValue) matches nothing.
     */
    private <Value> boolean checkValue(final Value initialValue, final Value secondValue) {
        return (initialValue != null && initialValue.equals(secondValue));
    }

    public ConfigurationSection getSection(final ConfigurationSection section, final String sectionName) {
        final String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";

        return getValue(section, sectionName, error, ConfigurationSection.class);
    }

    public String getText(final ConfigurationSection section, final String text) {
        final String error = "&cError! &eText &6'" + text + "' &eis not a text!";

        return getValue(section, text, error, String.class);
    }

    public Integer getInt(final ConfigurationSection section, final String text) {
        final String error = "&cError! &eInt &6'" + text + "' &eis not a int!";

        return getValue(section, text, error, Integer.class);
    }

    public Boolean getBoolean(final ConfigurationSection section, final String text) {
        final String error = "&cError! &eBoolean &6'" + text + "' &eis not a boolean!";

        return getValue(section, text, error, Boolean.class);
    }

    /**
     * Returns {"true", username, uuid, address, reason} only when the section exists and all four
     * fields are strings. The chained assignments stop at the first null, giving {"false"}.
     */
    public String[] getUserdata(final boolean checkUserdata, final String identifier) {
        ConfigurationSection section;

        final String username;
        final String uuid;
        final String address;
        final String reason;

        if ((section = getSection
                (getUserdata(checkUserdata), identifier)) != null
                && (username = getText(section, "Username")) != null
                && (uuid = getText(section, "Uuid")) != null
                && (address = getText(section, "Address")) != null
                && (reason = getText(section, "Reason")) != null)
            return new String[]{"true", username, uuid, address, reason};

        return new String[]{"false"};
    }

    /**
     * Scans top-level keys in file order and returns the first entry whose Username, Uuid or
     * Address equals the given value exactly, case included. So name "Steve" matches an entry with
     * Username "Steve" even if its Uuid differs. A field missing from an entry never matches,
     * because checkValue rejects a null stored value.
     */
    public synchronized String[] getReason(final String name, final String uuid, final String address, final boolean checkUserdata) {
        final ConfigurationSection conf = getUserdata(checkUserdata);
        ConfigurationSection section;

        for (final String userdata : conf.getKeys(false)) {
            section = getSection(conf, userdata);

            if (checkValue(getText(section, "Username"), name)
                    || checkValue(getText(section, "Uuid"), uuid)
                    || checkValue(getText(section, "Address"), address))
                return new String[]{"true", getText(section, "Reason")};

        }

        return new String[]{"false", CacheConf.NoReason};
    }

    /**
     * Returns false without scheduling anything if any identifier is null; otherwise runs the
     * synchronized scan on an async task and hands its array and checkSynchronously to
     * RandomUtils.callback.
     */
    public boolean getReason(final String name, final String uuid, final String address, final boolean checkUserdata,
                             final Consumer<String[]> consumer, final boolean checkSynchronously) {
        if (name == null || uuid == null || address == null)
            return false;

        taskUtils.runTaskAsynchronously(() -> {
            randomUtils.callback(consumer, getReason(name, uuid, address, checkUserdata), checkSynchronously);
        });

        return true;
    }

    /**
     * Lists top-level keys joined with section-sign colour codes; keys a and b give "§3a§f,
     * §3b§f.", and no keys give CacheConf.NoOneIsOnTheBlacklist.
     */
    public synchronized String getBlacklist(final boolean checkUserdata) {
        final List<String> listUserdata = new ArrayList<>();
        final ConfigurationSection conf = getUserdata(checkUserdata);

        for (final String userdata : conf.getKeys(false))
            listUserdata.add(userdata);

        if (listUserdata.isEmpty())
            return CacheConf.NoOneIsOnTheBlacklist;

        return "§3" + String.join("§f, §3", listUserdata) + "§f.";
    }

    /**
     * With checkCreateAndClear false, each field is set to null, which removes the key from the
     * Bukkit section.
     */
    private void setSectionValues(final boolean checkCreateAndClear,
                                  final ConfigurationSection section, final String name, final String uuid,
                                  final String address, final String reason) {
        section.set("Username", checkCreateAndClear ? name : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);
    }

    /**
     * Only a clear reaches the set call; it removes the whole entry under its key, the name for
     * user.yml and the UUID for uuid.yml.
     */
    private void clearSectionValues(final boolean checkCreateAndClear, final boolean checkUserdata,
                                    final ConfigurationSection conf, final String name, final String uuid) {
        if (checkCreateAndClear)
            return;

        conf.set(checkUserdata ? name : uuid, null);
    }

    /**
     * createSection replaces any existing section under the key, so a create overwrites the
     * earlier entry. A clear first empties the section and then drops the key, and both cases save
     * straight away, holding this object's lock against other changes and lookups.
     */
    private void userdataCreateAndClear(final String name, final String uuid, final String address,
                                        final String reason, final boolean checkCreateAndClear,
                                        final boolean checkUserdata) {
        taskUtils.runTaskAsynchronously(() -> {
            synchronized (this) {
                final ConfigurationSection conf = getUserdata(checkUserdata);
                final ConfigurationSection section = conf.createSection(checkUserdata ? name : uuid);

                setSectionValues(checkCreateAndClear, section, name, uuid, address, reason);

                clearSectionValues(checkCreateAndClear, checkUserdata, conf, name, uuid);

                saveUserdata(checkUserdata);
            }
        });
    }

    public void automaticUserdataCreate(final String name, final String uuid, final String address,
                                        final String reason, final boolean checkUserdata) {
        // Skipped when automatic mode is off or an entry already exists under its key.
        if (CacheConf.Automatic && getSection(getUserdata(checkUserdata), checkUserdata ? name : uuid) == null)
            userdataCreate(name, uuid, address, reason, checkUserdata);

    }

    public void userdataCreate(final String name, final String uuid, final String address, final String reason,
                               final boolean checkUserdata) {
        userdataCreateAndClear(name, uuid, address, reason, true, checkUserdata);
    }

    /**
     * The identifier goes in as both name and uuid, so the key choice in userdataCreateAndClear
     * finds it for either store.
     */
    public void userdataClear(final String identifier, final boolean checkUserdata) {
        userdataCreateAndClear(identifier, identifier, null, null, false, checkUserdata);
    }

    /**
     * Prints the stack trace as well as the message, then shuts the server down like the
     * one-argument form.
     */
    private void sendError(final String error, final Exception ex) {
        ConsoleUtils.sendError(error);
        ex.printStackTrace();
        main.getServer().shutdown();
    }

    private void sendError(final String error) {
        ConsoleUtils.sendError(error);
        main.getServer().shutdown();
    }

}
