package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Holds two YAML stores under the plugin's data folder: data/user.yml, whose entries are keyed by
 * player name, and data/uuid.yml, keyed by UUID. Every method with a checkUserdata flag uses true
 * for user.yml and false for uuid.yml.
 */
public class CreateUserdata {
    private final Main main;

    private final ShutdownUtils shutdownUtils;

    private final TaskUtils taskUtils;

    private Configuration confUser;

    private File fileUser;

    private Configuration confUuid;

    private File fileUuid;

    public CreateUserdata(Main main) {
        this.main = main;

        // The assignments inside the condition fill the final fields, so construction fails here
        // at once if main or either helper is null.
        if (main == null
                || (this.taskUtils = main.getTaskUtils()) == null
                || (this.shutdownUtils = main.getShutdownUtils()) == null
        ) {
            throw new NullPointerException("CreateUserdata class failed to load!");
        }
    }

    //.. Creates the given file and its parent folder if they are missing.
    //.. --------------------------------------------------------------------------------------------
    private void createNewFile(File file) {
        //.. We get the folder in which the file is located.
        File filePath = file.getParentFile();

        //.. We check whether the folder was or was not created.
        if (!filePath.exists()) {
            if (filePath.mkdirs()) {
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + file.getPath());
            } else {
                //.. We send an error message to the console.
                sendError("&cError! &eFailed to create folder: &5" + file.getPath());
            }
        }

        //.. We check whether the file was created or not.
        if (!file.exists()) {
            try {
                // Both a false return and an IOException are reported through sendError, so either
                // one ends in shutdown.
                if (file.createNewFile()) {
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + file.getPath());
                } else {
                    //.. We send an error message to the console.
                    sendError("&cError! &eFailed to create file: &5" + file.getPath());
                }
            } catch (IOException ex) {
                sendError("&cError! &eFailed to create the userdata file: &5" + file.getPath(), ex);
            }
        }
    }

    //.. Here's what happens if the userdata file is missing.
    //.. --------------------------------------------------------------------------------------------
    public void createUserdata(boolean checkUserdata) {
        // Each branch sets up only its own file and configuration. The other store's fields stay
        // null until this is called with the opposite flag, so it must run once per store before
        // any reload, save or get on that store.
        if (checkUserdata) {
            //.. We put the file variable in a field.
            this.fileUser = new File(main.getDataFolder(), "data/user.yml");

            //.. We check the file and the folder it's in,
            //.. then we create them if they don't exist.
            createNewFile(this.fileUser);

            //.. We change the data of the conf variable,
            //.. so we can start taking data from the file.
            this.confUser = getYaml(this.fileUser, "&cError! &eThe userdata file cannot be loaded: &5" + this.fileUser.getPath());
        } else {
            //.. We put the file variable in a field.
            this.fileUuid = new File(main.getDataFolder(), "data/uuid.yml");

            //.. We check the file and the folder it's in,
            //.. then we create them if they don't exist.
            createNewFile(this.fileUuid);

            //.. We change the data of the conf variable,
            //.. so we can start taking data from the file.
            this.confUuid = getYaml(this.fileUuid, "&cError! &eThe userdata file cannot be loaded: &5" + this.fileUuid.getPath());
        }
    }

    //.. Reloads the userdata file from disk.
    //.. --------------------------------------------------------------------------------------------
    public void reloadUserdata(boolean checkUserdata) {
        // This re-reads a file field that is only set in createUserdata, so that must have run
        // first with the same flag.
        if (checkUserdata) {
            //.. We change the data of the conf variable,
            //.. so we can start taking data from the file.
            this.confUser = getYaml(this.fileUser, "&cError! &eThe userdata file cannot be reloaded: &5" + this.fileUser.getPath());
        } else {
            //.. We change the data of the conf variable,
            //.. so we can start taking data from the file.
            this.confUuid = getYaml(this.fileUuid, "&cError! &eThe userdata file cannot be reloaded: &5" + this.fileUuid.getPath());
        }
    }

    //.. Saves the userdata configuration to its file.
    //.. --------------------------------------------------------------------------------------------
    public void saveUserdata(boolean checkUserdata) {
        //.. Get the user.yml or uuid.yml file
        File file = checkUserdata ? this.fileUser : this.fileUuid;

        // The whole in-memory configuration replaces the file. Edits made on the Configuration
        // reach disk only through this call.
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(checkUserdata ? this.confUser : this.confUuid, file);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + file.getPath(), ex);
        }
    }

    //.. Returns the loaded userdata configuration, or null if the file is missing.
    //.. --------------------------------------------------------------------------------------------
    public Configuration getUserdata(boolean checkUserdata) {
        // Only the file's existence is checked on disk. The configuration returned is the one
        // loaded earlier, not a fresh read.
        File file = checkUserdata ? this.fileUser : this.fileUuid;

        if (!file.exists()) {
            //.. We send an error message to the console.
            sendError("&cError! &eFile does not exist: &5" + file.getPath());
            // This null comes after sendError, which also calls shutdown.
            return null;
        }
        return checkUserdata ? this.confUser : this.confUuid;
    }

    //.. This method loads the given YAML file.
    //.. --------------------------------------------------------------------------------------------
    public Configuration getYaml(File file, String error) {
        // On failure the error goes through sendError with shutdown, and the field assigned from
        // this stays null.
        try {
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException ex) {
            sendError(error, ex);
            return null;
        }
    }

    //.. This method helps divide the values in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    private <Value> Value getValue(Configuration section, String text, String error, Class<Value> clazz) {
        //.. If the section does not contain a value;
        if (!section.contains(text)) {
            // A missing key is not an error: it gives null with no console message.
            return null;
        }
        //.. If the value is not an instance of the requested type;
        if (!clazz.isInstance(section.get(text))) {
            //.. We send an error to the console for this.
            sendError(error);
            // Only a value that is present with the wrong type goes through sendError and
            // shutdown. For example, a number stored under "Username" makes getText report an
            // error and return null.
            return null;
        }
        //.. We send the value.
        return clazz.cast(section.get(text));
    }

    //.. This method checks the values in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    private <Value> boolean checkValue(Value initialValue, Value secondValue) {
        //.. Returns true if the two values are equal; a missing stored value matches nothing.
        return initialValue != null && initialValue.equals(secondValue);
    }

    //.. This method is used to send the sections in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    public Configuration getSection(Configuration section, String sectionName) {
        String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, error, Configuration.class);
    }

    //.. This method is used to send the text in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    public String getText(Configuration section, String text) {
        String error = "&cError! &eText &6'" + text + "' &eis not a text!";
        return getValue(section, text, error, String.class);
    }

    //.. This method is used to send the int in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    public Integer getInt(Configuration section, String text) {
        String error = "&cError! &eInt &6'" + text + "' &eis not a int!";
        // Only an Integer instance passes. A value stored as another numeric type fails the
        // isInstance check and is reported as not an int.
        return getValue(section, text, error, Integer.class);
    }

    //.. This method is used to send the boolean in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    public Boolean getBoolean(Configuration section, String text) {
        String error = "&cError! &eBoolean &6'" + text + "' &eis not a boolean!";
        return getValue(section, text, error, Boolean.class);
    }

    //.. This method is used to send the userdata file to other classes.
    //.. --------------------------------------------------------------------------------------------
    public String[] getUserdata(boolean checkUserdata, String identifier) {
        // The identifier is the top-level key: a player name in user.yml, a UUID in uuid.yml.
        Configuration section = getSection(this.getUserdata(checkUserdata), identifier);
        if (section == null) {
            // Every failure returns a one-element array, so callers must check index 0 before
            // reading further.
            return new String[] { "false" };
        }

        String username = getText(section, "Username");
        if (username == null) {
            return new String[] { "false" };
        }

        String uuid = getText(section, "Uuid");
        if (uuid == null) {
            return new String[] { "false" };
        }

        String address = getText(section, "Address");
        if (address == null) {
            return new String[] { "false" };
        }

        String reason = getText(section, "Reason");
        if (reason == null) {
            return new String[] { "false" };
        }

        // The success layout is [0] "true", [1] username, [2] uuid, [3] address, [4] reason.
        String[] data = new String[5];
        data[0] = "true";
        data[1] = username;
        data[2] = uuid;
        data[3] = address;
        data[4] = reason;

        return data;
    }

    //.. This method is used to match the sections in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    public synchronized String[] getReason(String name, String uuid, String address, boolean checkUserdata) {
        // The first entry that matches on name, then UUID, then address wins. For example, an
        // entry whose address matches counts even if its name and UUID differ. The reason returned
        // is null if that entry has no text Reason.
        Configuration conf = this.getUserdata(checkUserdata);

        for (String userId : conf.getKeys()) {
            Configuration section = this.getSection(conf, userId);

            String savedUsername = this.getText(section, "Username");
            if (this.checkValue(savedUsername, name)) {
                return new String[] { "true", this.getText(section, "Reason") };
            }

            String savedUuid = this.getText(section, "Uuid");
            if (this.checkValue(savedUuid, uuid)) {
                return new String[] { "true", this.getText(section, "Reason") };
            }

            String savedAddress = this.getText(section, "Address");
            if (this.checkValue(savedAddress, address)) {
                return new String[] { "true", this.getText(section, "Reason") };
            }
        }
        // With no match, index 1 still holds CacheConf.NoReason, so the result always has two
        // elements.
        return new String[] { "false", CacheConf.NoReason };
    }

    //.. This method is used to match the sections in the userdata file asynchronously.
    //.. --------------------------------------------------------------------------------------------
    public boolean getReason(String name, String uuid, String address, boolean checkUserdata, Consumer<String[]> consumer, boolean checkSynchronously) {
        //.. If one of the values is missing, then we fail.
        if ((name == null || uuid == null || address == null)) {
            // When this returns false nothing is scheduled and the consumer is never called.
            return false;
        }
        // The consumer runs on the asynchronous task, not on the caller's thread.
        this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.getReason(name, uuid, address, checkUserdata)));
        return true;
    }

    //.. This method creates a blacklist from all users in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    public synchronized String getBlacklist(boolean checkUserdata) {
        List<String> listUserdata = new ArrayList<>();

        //.. For every user in the userdata file,
        for (String userdata: this.getUserdata(checkUserdata).getKeys()) {
            listUserdata.add(userdata);
        }
        if (listUserdata.isEmpty()) {
            return CacheConf.NoOneIsOnTheBlacklist;
        }
        // For example, top-level keys x and y give "§3x§f, §3y§f.".
        return "§3" + String.join("§f, §3", listUserdata) + "§f.";
    }

    //.. This method sets or clears the values of a section in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    private void setSectionValues(boolean checkCreateAndClear, Configuration section, String name, String uuid, String address, String reason) {
        // With checkCreateAndClear false, every value is set to null.
        section.set("Username", checkCreateAndClear ? name : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);
    }

    //.. This method deletes sections in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    private void clearSectionValues(boolean checkCreateAndClear, boolean checkUserdata, Configuration conf, String name, String uuid) {
        if (!checkCreateAndClear) {
            // The whole entry is removed only when clearing, after its values were nulled.
            conf.set(checkUserdata ? name : uuid, null);
        }
    }

    //.. This method handles what happens when sections are created and deleted in the userdata file.
    //.. --------------------------------------------------------------------------------------------
    private void userdataCreateAndClear(String name, String uuid, String address, String reason, boolean checkCreateAndClear, boolean checkUserdata) {
        // The read, change and save run on an asynchronous task, holding this object's lock against
        // other changes and lookups, so the caller returns before the file is written.
        this.taskUtils.runTaskAsynchronously(() -> {
            synchronized (this) {
                Configuration conf = this.getUserdata(checkUserdata);
                // The key is the name for user.yml and the UUID for uuid.yml.
                Configuration section = conf.getSection(checkUserdata ? name : uuid);

                this.setSectionValues(checkCreateAndClear, section, name, uuid, address, reason);
                this.clearSectionValues(checkCreateAndClear, checkUserdata, conf, name, uuid);

                this.saveUserdata(checkUserdata);
            }
        });
    }

    //.. Here we check if the automatic blacklisting feature is enabled.
    //.. --------------------------------------------------------------------------------------------
    public void automaticUserdataCreate(String name, String uuid, String address, String reason, boolean checkUserdata) {
        //.. If automatic blacklisting is enabled,
        if (CacheConf.Automatic) {
            //.. and the user is not yet in the file under its key, add them.
            if (!this.getUserdata(checkUserdata).contains(checkUserdata ? name : uuid)) {
                this.userdataCreate(name, uuid, address, reason, checkUserdata);
            }
        }
    }

    //.. Without these methods, none of the other classes can add a user to the userdata file.
    //.. --------------------------------------------------------------------------------------------
    public void userdataCreate(String name, String uuid, String address, String reason, boolean checkUserdata) {
        this.userdataCreateAndClear(name, uuid, address, reason, true, checkUserdata);
    }

    public void userdataClear(String identifier, boolean checkUserdata) {
        // The identifier is passed as both name and UUID so that either flag picks it as the key.
        // Address and reason are not needed for clearing.
        this.userdataCreateAndClear(identifier, identifier, null, null, false, checkUserdata);
    }

    //.. The console sends an error message and shuts the server down.
    //.. --------------------------------------------------------------------------------------------
    private void sendError(String error, Exception ex) {
        // The stack trace is printed before shutdown is called.
        ConsoleUtils.sendError(error);
        ex.printStackTrace();
        this.shutdownUtils.shutdown();
    }

    private void sendError(String error) {
        ConsoleUtils.sendError(error);
        this.shutdownUtils.shutdown();
    }
}
