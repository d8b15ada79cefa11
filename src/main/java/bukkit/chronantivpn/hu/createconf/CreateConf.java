/*
 * Creates the plugin's YAML files under the data folder, copying bundled defaults from the jar,
 * then loads them with Bukkit's YamlConfiguration and copies each setting into the static fields
 * of CacheConf. checkValidConf drives the sequence in this order: antivpn.yml is handled first
 * because its Locale value picks the locale file, then the locale file fills the message fields
 * including Custom-kick, and finally customkick.yml is only created, not read. The typed getters
 * all go through getValue, which reports a missing or mistyped key via RandomUtils.sendError and
 * returns null. Any exception thrown while loading shuts the server down.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CreateConf {

    private final Main main;

    private final RandomUtils randomUtils;

    public CreateConf(Main main) {
        this.main = main;
        // The final field is assigned inside the condition. Short-circuit evaluation checks main
        // for null before getRandomUtils is called, and the constructor throws if either value is
        // null.
        if(main == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("CreateConf class failed to load!");
        }
    }

    //createConf: Creates the file and its folder, optionally copying the bundled default
    public void createConf(String fileName, boolean fileClone) {
        //Create path
        File file = new File(main.getDataFolder(), fileName);
        //Create folder
        if(!file.getParentFile().exists()) {
            // When mkdirs fails, the error is only reported and the method goes on to try creating
            // the file anyway.
            if(file.getParentFile().mkdirs()) {
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + file.getPath());
            }else{
                randomUtils.sendError("&cError! &eFailed to create folder: &5" + file.getPath(), true);
            }
        }
        //Create file
        if(!file.exists()) {
            try{
                // createNewFile first makes an empty file. An existing file never reaches this
                // point, so user edits are left untouched.
                if(file.createNewFile()) {
                    if(fileClone) {
                        // The fileName passed in starts with "/", so the resource is looked up
                        // from the jar root rather than relative to Main's package. The same name
                        // used with new File(dataFolder, name) resolves to a child of the data
                        // folder.
                        try(InputStream inputStream = main.getClass().getResourceAsStream(fileName)) {
                            if(inputStream != null) {
                                // REPLACE_EXISTING is required because createNewFile already
                                // created the target; without it the copy would throw
                                // FileAlreadyExistsException.
                                Files.copy(inputStream, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                                ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + file.getPath());
                            }else{
                                // The empty file created above stays on disk, and later runs skip
                                // the copy because the file then exists.
                                randomUtils.sendError("&cError! &eDefault file not found or empty: &5" + file.getPath(), true);
                            }
                        }catch (IOException exception) {
                            randomUtils.sendError("&cError! &eFailed to clone default file: &5" + file.getPath(), exception, true);
                        }
                    }else{
                        ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + file.getPath());
                    }
                }else{
                    randomUtils.sendError("&cError! &eFailed to create file: &5"+file.getPath(), true);
                }
            }catch (IOException exception) {
                randomUtils.sendError("&cError! &eFailed to create file: &5" + file.getPath(), exception, true);
            }
        }
    }

    /**
     * Failures are reported through sendError and not thrown, so callers cannot tell whether the
     * save succeeded.
     */
    public void saveConf(String fileName, FileConfiguration conf) {
        File file = new File(main.getDataFolder(), fileName);
        try{
            conf.save(file);
        }catch (IOException exception) {
            randomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), exception, true);
        }
    }

    public FileConfiguration getConf(String fileName) {
        File file = new File(main.getDataFolder(), fileName);
        // A missing file yields null. checkValidConf tests for null before reading any values.
        if(file.exists()) {
            YamlConfiguration conf = YamlConfiguration.loadConfiguration(file);
            if(conf != null) {
                return conf;
            }
            randomUtils.sendError("&cError! &cFailed to load the file: &5" + file.getPath(), true);
            return null;
        }
        randomUtils.sendError("&cError! &cFile does not exist: &5" + file.getPath(), true);
        return null;
    }

    //getValue: Returns the value if it is set and of the given type, otherwise reports the matching error and returns null
    private <Value> Value getValue(ConfigurationSection section, String name, String initialError, String secondError, Class<Value> clazz) {
        // Calling this on a null section throws NullPointerException. That happens when getSection
        // found nothing, and the exception then reaches the catch in checkValidConf.
        if(!section.isSet(name)) {
            randomUtils.sendError(initialError, true);
            return null;
        }
        // The value must already have the requested runtime type, because no conversion is done.
        // For example, a YAML value of 5.0 is a Double, so getInt reports the second error and
        // returns null.
        if(!clazz.isInstance(section.get(name))) {
            randomUtils.sendError(secondError, true);
            return null;
        }
        return clazz.cast(section.get(name));
    }

    //filterList: Keeps only the elements of the given type
    private <Element> List<Element> filterList(List<?> list, Class<Element> element) {
        // Non-matching elements are dropped without any report. For example, [1, "a", 2] filtered
        // for Integer gives [1, 2]. A null list, which getValue returns on error, throws
        // NullPointerException here.
        return list.stream()
                .filter(element::isInstance)
                .map(element::cast)
                .collect(Collectors.toList());
    }

    public ConfigurationSection getSection(ConfigurationSection section, String sectionName) {
        String initialError = "&cError! &eSection &5\'"+sectionName+"\' &enot found!";
        String secondError = "&cError! &eSection &5\'"+sectionName+"\' &eis not a section!";
        // Returns null when the key is absent or is not a nested section.
        return getValue(section, sectionName, initialError, secondError, ConfigurationSection.class);
    }

    public String getText(ConfigurationSection section, String text) {
        String initialError = "&cError! &eText &5\'"+text+"\' &enot found!";
        String secondError = "&cError! &eText &5\'"+text+"\' &eis not a text!";
        String value = getValue(section, text, initialError, secondError, String.class);
        // Color codes are translated from the raw value, which is null when getValue reported an
        // error.
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }

    public List<String> getTextList(ConfigurationSection section, String text) {
        String initialError = "&cError! &eTextlist &5\'"+text+"\' &enot found!";
        String secondError = "&cError! &eTextlist &5\'"+text+"\' &eis not a textlist!";
        // YAML lists come back untyped, so the check is only against List and the element type is
        // enforced afterwards by filterList.
        List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, String.class);
    }

    public Integer getInt(ConfigurationSection section, String text) {
        String initialError = "&cError! &eText &5\'"+text+"\' &enot found!";
        String secondError = "&cError! &eText &5\'"+text+"\' &eis not a text!";
        // Only values stored as Integer pass; a number YAML parses as Long or Double returns null
        // after the error is reported.
        return getValue(section, text, initialError, secondError, Integer.class);
    }

    public List<Integer> getIntList(ConfigurationSection section, String text) {
        String initialError = "&cError! &eIntlist &5\'"+text+"\' &enot found!";
        String secondError = "&cError! &eIntlist &5\'"+text+"\' &eis not a intlist!";
        List<?> value = getValue(section, text, initialError, secondError, List.class);
        // Elements that are not Integer, such as quoted numbers, are dropped without an error.
        return filterList(value, Integer.class);
    }

    public Boolean getBoolean(ConfigurationSection section, String text) {
        String initialError = "&cError! &eBoolean &5\'"+text+"\' &enot found!";
        String secondError = "&cError! &eBoolean &5\'"+text+"\' &eis not a boolean!";
        return getValue(section, text, initialError, secondError, Boolean.class);
    }

    //checkValidConf: Creates the configuration files and loads their values into CacheConf
    public void checkValidConf() {
        try{
            // The leading slash serves both the jar-root resource lookup in createConf and the
            // data-folder path.
            String mainPath = "/antivpn.yml";
            createConf(mainPath, true);

            //Main configuration check...
            FileConfiguration root = getConf(mainPath);
            // If the file could not be loaded, every main setting keeps its previous value. When
            // Locale was never set, the locale path below becomes "/locale/null.yml".
            if(root != null) {
                CacheConf.Locale = getText(root, "Locale");
                // A missing section makes getSection return null, and the next getter on it
                // throws. Fields assigned before that point keep their new values, and the catch
                // below shuts the server down.
                ConfigurationSection sectionAntivpn = getSection(root, "AntiVPN");
                CacheConf.Code = getText(sectionAntivpn, "Code");
                ConfigurationSection sectionException = getSection(root, "Exception");
                CacheConf.Exception = getTextList(sectionException, "Addresses");
                ConfigurationSection sectionBlacklistMode = getSection(root, "Blacklist-mode");
                CacheConf.Automatic = getBoolean(sectionBlacklistMode, "Automatic");
                // Socket numbers that are not integers are silently dropped from the list.
                CacheConf.allSockets = getIntList(sectionBlacklistMode, "Sockets");
                ConfigurationSection sectionWhitelistMode = getSection(root, "Whitelist-mode");
                CacheConf.IsoCodeCheck = getBoolean(sectionWhitelistMode, "Check");
                CacheConf.IsoCode = getTextList(sectionWhitelistMode, "Isocode");
                ConfigurationSection sectionSwCheck = getSection(root, "Switch-check");
                CacheConf.SwitchAddress = getBoolean(sectionSwCheck, "Address");
                CacheConf.SwitchIsocode = getBoolean(sectionSwCheck, "Isocode");
                ConfigurationSection sectionAddressLimiter = getSection(root, "Address-limiter");
                CacheConf.AddressLimiterCheck = getBoolean(sectionAddressLimiter, "Check");
                CacheConf.MaxCount = getInt(sectionAddressLimiter, "Max-count");
                ConfigurationSection sectionRunTaskError = getSection(root, "Run-task-error");
                CacheConf.ServerShutdown = getBoolean(sectionRunTaskError, "Server-shutdown");
                ConfigurationSection sectionJsonFetcher = getSection(root, "Json-fetcher");
                CacheConf.SetUseCaches = getBoolean(sectionJsonFetcher, "Set-use-caches");
                CacheConf.SetConnectTimeout = getInt(sectionJsonFetcher, "Set-connect-timeout");
                CacheConf.SetReadTimeout = getInt(sectionJsonFetcher, "Set-read-timeout");
                CacheConf.SendConsoleError = getBoolean(sectionJsonFetcher, "Send-console-error");
                ConfigurationSection sectionSocketFetcher = getSection(root, "Socket-fetcher");
                CacheConf.SetSocketTimeout = getInt(sectionSocketFetcher, "Set-socket-timeout");
                ConfigurationSection sectionDiscordWebhook = getSection(root, "Discord-webhook");
                CacheConf.Url = getText(sectionDiscordWebhook, "Url");
                CacheConf.Header = getText(sectionDiscordWebhook, "Header");
                CacheConf.Footer = getText(sectionDiscordWebhook, "Footer");
                // Notifications is nested inside Discord-webhook, so it is looked up on that
                // section and not on the root.
                ConfigurationSection sectionDcNotification = getSection(sectionDiscordWebhook, "Notifications");
                String dcReason= getText(sectionDcNotification, "Reason"), dcName = getText(sectionDcNotification, "User"), dcAddress = getText(sectionDcNotification, "Address"), dcIso = getText(sectionDcNotification, "Iso"), dcServer = getText(sectionDcNotification, "Server");
                // The array order Reason, User, Address, Iso, Server fixes the index at which each
                // notification text is stored.
                CacheConf.DcNotification = new String[]{dcReason, dcName, dcAddress, dcIso, dcServer};
                ConfigurationSection sectionPlaceholder = getSection(root, "Placeholder");
                CacheConf.Unknown = getText(sectionPlaceholder, "Unknown");
                CacheConf.Server = getText(sectionPlaceholder, "Server");
                CacheConf.Console = getText(sectionPlaceholder, "Console");
            }

            // Locale picks both the bundled resource and the target file. For example, "en" gives
            // "/locale/en.yml", and createConf makes the locale folder if it is missing.
            String localePath = "/locale/"+CacheConf.Locale+".yml";
            createConf(localePath, true);

            //Locale configuration check...
            FileConfiguration lang = getConf(localePath);
            if(lang != null) {
                CacheConf.FailedToRetrieveUuid = getText(lang, "Failed-to-retrieve-uuid");
                CacheConf.NullAddressDetected = getText(lang, "Null-address-detected");
                CacheConf.FailedToDeceiveTheAddress = getText(lang, "Failed-to-deceive-the-address");
                CacheConf.BlockedOnTheServerIsocode = getText(lang, "Blocked-on-the-server-isocode");
                CacheConf.BlockedOnTheServerVpn = getText(lang, "Blocked-on-the-server-vpn");
                CacheConf.ExcessiveConnectionsDetectedFromThisAddress = getText(lang, "Excessive-connections-detected-from-this-address");
                CacheConf.FailedToDeceiveTheIsocode = getText(lang, "Failed-to-deceive-the-isocode");
                CacheConf.IncorrectUsername = getText(lang, "Incorrect-username");
                CacheConf.AddressLimiterNotification = getText(lang, "Address-limiter-notification");
                CacheConf.AntiVpnNotification = getText(lang, "AntiVPN-notification");
                CacheConf.ConnectionUnsuccessful = getText(lang, "Connection-unsuccessful");
                CacheConf.YouCannotSendCommandsFromTheConsole = getText(lang, "You-cannot-send-commands-from-the-console");
                CacheConf.JsonDataRetrievalStarted = getText(lang, "Json-data-retrieval-started");
                CacheConf.SocketDataRetrievalStarted = getText(lang, "Socket-data-retrieval-started");
                CacheConf.CheckerHelp = getText(lang, "Checker-help");
                CacheConf.PleaseCheckTheConsole = getText(lang, "Please-check-the-console");
                CacheConf.YouDoNotHaveAccessToThisCommand = getText(lang, "You-do-not-have-access-to-this-command");
                CacheConf.UuidDataRetrievalStarted = getText(lang, "Uuid-data-retrieval-started");
                CacheConf.AddedToTheBlacklist = getText(lang, "Added-to-the-blacklist");
                CacheConf.AddedToTheBlacklistBecauseOfThem = getText(lang, "Added-to-the-blacklist-because-of-them");
                CacheConf.TheRetrievalOfTheUuidWasUnsuccessful = getText(lang, "The-retrieval-of-the-uuid-was-unsuccessful");
                CacheConf.RemovedToTheBlacklist = getText(lang, "Removed-to-the-blacklist");
                CacheConf.RemovedToTheBlacklistBecauseOfThem = getText(lang, "Removed-to-the-blacklist-because-of-them");
                CacheConf.UserIsNotOnTheBlacklist = getText(lang, "User-is-not-on-the-blacklist");
                CacheConf.YouEnteredTheCommandIncorrectly = getText(lang, "You-entered-the-command-incorrectly");
                CacheConf.UsernameCannotContainSpecialCharacters = getText(lang, "Username-cannot-contain-special-characters");
                CacheConf.UsernameCannotBeNullOrEmpty = getText(lang, "Username-cannot-be-null-or-empty");
                CacheConf.YourUsernameSizeIsInvalid = getText(lang, "Your-username-size-is-invalid");
                CacheConf.NoOneIsOnTheBlacklist = getText(lang, "No-one-is-on-the-blacklist");
                CacheConf.OnTheBlacklist = getText(lang, "On-the-blacklist");
                CacheConf.NoReason = getText(lang, "No-reason");
                CacheConf.AddressDataCleared = getText(lang, "Address-data-cleared");
                CacheConf.AddressNotFound = getText(lang, "Address-not-found");
                CacheConf.AddressLimiterDisabled = getText(lang, "Address-limiter-disabled");
                CacheConf.ReloadSuccessfully = getText(lang, "Reload-successfully");
                CacheConf.ReloadHelp = getText(lang, "Reload-help");
                CacheConf.AddressLimiterHelp = getText(lang, "Address-limiter-help");
                CacheConf.BlacklistDataRetrieval = getText(lang, "Blacklist-data-retrieval");
                CacheConf.BlacklistHelp = getText(lang, "Blacklist-help");
                CacheConf.UserCheckSuccessful = getText(lang, "User-check-successful");
                CacheConf.UserCheckUnsuccessful = getText(lang, "User-check-unsuccessful");
                // ConsoleFilter reads this field on every log event to hide lines that match the
                // kick text.
                CacheConf.CustomKick = getText(lang, "Custom-kick");
            }

            String customPath = "/customkick.yml";
            // This file is only created from its default and is not read into CacheConf here.
            createConf(customPath, true);

        }catch (Exception exception) {
            // Any exception in the steps above, including a NullPointerException from a missing
            // section, requests a server shutdown before the console error and the stack trace are
            // printed.
            main.getServer().shutdown();
            main.errorConsole();
            exception.printStackTrace();
        }
    }
}
