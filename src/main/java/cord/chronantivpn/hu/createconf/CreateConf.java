/*
 * Loads the plugin's YAML settings into static fields of CacheConf, creating each file under the
 * plugin data folder from a copy bundled in the jar when it is absent. checkValidConf drives the
 * flow: createConf makes sure a file exists, getConf parses it, and the typed getters read each
 * key through getValue. getValue reports a missing key or a wrong type through
 * RandomUtils.sendError and returns null. The locale file's path depends on the Locale value read
 * from antivpn.yml, so the main file must be read first. Any exception thrown while reading shuts
 * the plugin down through ShutdownUtils and Main.errorConsole.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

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

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class CreateConf {
    private final Main main;
    private final ShutdownUtils shutdownUtils;
    private final RandomUtils randomUtils;

    public CreateConf(Main main){
        this.main = main;
        // The assignments sit inside the condition, so each utility is fetched once.
        // Short-circuiting means a null main skips both fetches and goes straight to the throw,
        // and a null from either getter also ends in the NullPointerException.
        if(main != null && (shutdownUtils = main.getShutdownUtils()) != null && (randomUtils = main.getRandomUtils()) != null) return;
        throw new NullPointerException("CreateConf class failed to load!");
    }

    public void createConf(String filePath, boolean checkClone){
        // filePath is resolved against the data folder, and the same string is later used as a
        // classpath resource name. A leading slash, as in "/antivpn.yml", makes that resource
        // lookup start at the jar root.
        File file = new File(main.getDataFolder(), filePath);
        // The else pairs with the inner mkdirs check. An error is reported only when the parent is
        // missing and cannot be created, and nothing is logged when the parent already exists.
        if(!file.getParentFile().exists()) if(file.getParentFile().mkdirs()) ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + file.getPath());
        else randomUtils.sendError("&cError! &eFailed to create folder: &5" + file.getPath(), true);

        // An existing file is never touched, so edits made by the server owner survive every call.
        if(!file.exists()){
            try {
                // The dangling else chain has three outcomes. If the file was created and
                // checkClone is true, the bundled default is copied in. If it was created and
                // checkClone is false, the empty file is only logged. If createNewFile returned
                // false, an error is reported.
                if (file.createNewFile()) if (checkClone) {
                    // Copy the bundled default from the plugin jar into the new file
                    try (final InputStream cloned = main.getClass().getResourceAsStream(filePath)) {
                        // getResourceAsStream returns null when the jar has no such resource, and
                        // the empty file created above then stays in place.
                        if (cloned != null) {
                            // REPLACE_EXISTING is required because createNewFile has already made
                            // an empty file at this path, and Files.copy would otherwise throw
                            // FileAlreadyExistsException.
                            Files.copy(cloned, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                            ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + file.getPath());
                        } else randomUtils.sendError("&cError! &eDefault file not found or empty: &5" + file.getPath(), true);
                    }catch (IOException ex){
                        randomUtils.sendError("&cError! &eFailed to clone default file: &5" + file.getPath(), ex, true);
                    }
                } else ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + file.getPath());
                else randomUtils.sendError("&cError! &eFailed to create file: &5" + file.getPath(), true);
            } catch (IOException ex) {
                randomUtils.sendError("&cError! &eFailed to create file: &5" + file.getPath(), ex, true);
            }
        }
    }

    /**
     * Writes the whole Configuration as YAML over the file at filePath. An IOException is reported
     * through sendError instead of being rethrown, so callers get no sign of failure.
     */
    public void saveConf(String filePath, Configuration conf){
        final File file = new File(main.getDataFolder(), filePath);
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(conf, file);
        } catch (IOException ex) {
            randomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), ex, true);
        }
    }

    /**
     * Returns null when the file is missing or cannot be parsed, after reporting the error.
     * checkValidConf tests for that null before reading any keys.
     */
    public Configuration getConf(String filePath){
        final File file = new File(main.getDataFolder(), filePath);
        if(!file.exists()){
            randomUtils.sendError("&cError! &cFile does not exist: &5" + file.getPath(), true);
            return null;
        }
        try {
            Configuration conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            if(conf != null) return conf;
            else{
                randomUtils.sendError("&cError! &cFailed to load the file: &5" + file.getPath(), true);
                return null;
            }
        } catch (IOException ex) {
            randomUtils.sendError("&cError! &cFailed to load the file: &5" + file.getPath(), true);
            return null;
        }
    }

    /**
     * Checks presence first, then the runtime type. A key that is present but holds the wrong type
     * fails the isInstance test and gets secondError. For example, Max-count: "10" written in
     * quotes is a String, so a read as Integer.class reports the type error and returns null.
     */
    private <Value> Value getValue(Configuration section, String text, String initialError, String secondError, Class<Value> clazz) {
        if(!section.contains(text)){
            randomUtils.sendError(initialError, true);
            return null;
        }

        if(!clazz.isInstance(section.get(text))){
            randomUtils.sendError(secondError, true);
            return null;
        }
        return clazz.cast(section.get(text));
    }

    /**
     * Keeps only the elements of the requested type and drops the rest without a message. For
     * example, Sockets: [25565, "x", 8080] read as Integer gives [25565, 8080]. A null list, as
     * getValue returns for a missing key, throws NullPointerException here.
     */
    private <Element> List<Element> filterList(List<?> list, Class<Element> element) {
        return list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }

    public Configuration getSection(Configuration section, String sectionName){
        final String initialError = "&cError! &eSection &5'" + sectionName + "' &enot found!";
        final String secondError = "&cError! &eSection &5'" + sectionName + "' &eis not a section!";
        // A nested YAML map is returned by the Bungee config as a Configuration, which is why that
        // class is the expected type.
        return getValue(section, sectionName, initialError, secondError, Configuration.class);
    }

    public String getText(Configuration section, String text){
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        final String value = getValue(section, text, initialError, secondError, String.class);
        // The raw value goes through ColorUtils, so the & colour codes stored in the YAML come
        // back already translated.
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }

    public List<String> getTextList(Configuration section, String text){
        final String initialError = "&cError! &eTextlist &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eTextlist &5'" + text + "' &eis not a textlist!";
        // The raw List type is checked first, and filterList then narrows the elements to String.
        final List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, String.class);
    }

    public Integer getInt(Configuration section, String text){
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        return getValue(section, text, initialError, secondError, Integer.class);
    }

    public List<Integer> getIntList(Configuration section, String text){
        final String initialError = "&cError! &eIntlist &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eIntlist &5'" + text + "' &eis not a intlist!";
        final List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, Integer.class);
    }

    public Boolean getBoolean(Configuration section, String text){
        final String initialError = "&cError! &eBoolean &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eBoolean &5'" + text + "' &eis not a boolean!";
        return getValue(section, text, initialError, secondError, Boolean.class);
    }

    public void checkValidConf(){
        try {
            // The main settings file is created and read first, because its Locale value chooses
            // which locale file is loaded below.
            String confPath = "/antivpn.yml";
            createConf(confPath, true);
            Configuration file = getConf(confPath);
            if (file != null) {
                // Locale is read before any section, since the locale path below is built from it.
                CacheConf.Locale = getText(file, "Locale");

                // If a section is missing, getSection returns null, and the next getter call on it
                // throws NullPointerException. The catch at the end of this method then shuts the
                // plugin down.
                final Configuration antiVPN = getSection(file, "AntiVPN");
                CacheConf.Code = getText(antiVPN, "Code");

                final Configuration exception = getSection(file, "Exception");
                CacheConf.Exception = getTextList(exception, "Addresses");

                final Configuration blacklistMode = getSection(file, "Blacklist-mode");
                CacheConf.Automatic = getBoolean(blacklistMode, "Automatic");
                CacheConf.allSockets = getIntList(blacklistMode, "Sockets");

                final Configuration whitelistMode = getSection(file, "Whitelist-mode");
                CacheConf.IsoCodeCheck = getBoolean(whitelistMode, "Check");
                CacheConf.IsoCode = getTextList(whitelistMode, "Isocode");

                final Configuration switchCheck = getSection(file, "Switch-check");
                CacheConf.SwitchAddress = getBoolean(switchCheck, "Address");
                CacheConf.SwitchIsocode = getBoolean(switchCheck, "Isocode");

                final Configuration addressLimiter = getSection(file, "Address-limiter");
                CacheConf.AddressLimiterCheck = getBoolean(addressLimiter, "Check");
                CacheConf.MaxCount = getInt(addressLimiter, "Max-count");

                final Configuration jsonFetcher = getSection(file, "Json-fetcher");
                CacheConf.SetUseCaches = getBoolean(jsonFetcher, "Set-use-caches");
                CacheConf.SetConnectTimeout = getInt(jsonFetcher, "Set-connect-timeout");
                CacheConf.SetReadTimeout = getInt(jsonFetcher, "Set-read-timeout");
                CacheConf.SendConsoleError = getBoolean(jsonFetcher, "Send-console-error");

                final Configuration socketFetcher = getSection(file, "Socket-fetcher");
                CacheConf.SetSocketTimeout = getInt(socketFetcher, "Set-socket-timeout");

                final Configuration discordWebhook = getSection(file, "Discord-webhook");
                CacheConf.Url = getText(discordWebhook, "Url");
                CacheConf.Header = getText(discordWebhook, "Header");
                CacheConf.Footer = getText(discordWebhook, "Footer");

                final Configuration notifications = getSection(discordWebhook, "Notifications");
                // The five texts are stored by position in the order Reason, User, Address, Iso,
                // Server. Code that reads DcNotification relies on that index order.
                CacheConf.DcNotification = new String[]{getText(notifications, "Reason"), getText(notifications, "User"), getText(notifications, "Address"), getText(notifications, "Iso"), getText(notifications, "Server")};

                final Configuration placeholder = getSection(file, "Placeholder");
                CacheConf.Unknown = getText(placeholder, "Unknown");
                CacheConf.Server = getText(placeholder, "Server");
                CacheConf.Console = getText(placeholder, "Console");
            }

            // For example, a Locale of "en" gives "/locale/en.yml" for both the data-folder file
            // and the bundled default. If antivpn.yml failed to load, Locale keeps whatever value
            // CacheConf already held.
            String localePath = "/locale/" + CacheConf.Locale + ".yml";
            createConf(localePath, true);
            Configuration locale = getConf(localePath);
            // Each message is read with getText, so it reaches CacheConf with its colour codes
            // already translated.
            if (locale != null) {
                CacheConf.FailedToRetrieveUuid = getText(locale, "Failed-to-retrieve-uuid");
                CacheConf.NullAddressDetected = getText(locale, "Null-address-detected");
                CacheConf.FailedToDeceiveTheAddress = getText(locale, "Failed-to-deceive-the-address");
                CacheConf.BlockedOnTheServerIsocode = getText(locale, "Blocked-on-the-server-isocode");
                CacheConf.BlockedOnTheServerVpn = getText(locale, "Blocked-on-the-server-vpn");
                CacheConf.ExcessiveConnectionsDetectedFromThisAddress = getText(locale, "Excessive-connections-detected-from-this-address");
                CacheConf.FailedToDeceiveTheIsocode = getText(locale, "Failed-to-deceive-the-isocode");
                CacheConf.IncorrectUsername = getText(locale, "Incorrect-username");
                CacheConf.AddressLimiterNotification = getText(locale, "Address-limiter-notification");
                CacheConf.AntiVpnNotification = getText(locale, "AntiVPN-notification");
                CacheConf.ConnectionUnsuccessful = getText(locale, "Connection-unsuccessful");
                CacheConf.YouCannotSendCommandsFromTheConsole = getText(locale, "You-cannot-send-commands-from-the-console");
                CacheConf.JsonDataRetrievalStarted = getText(locale, "Json-data-retrieval-started");
                CacheConf.SocketDataRetrievalStarted = getText(locale, "Socket-data-retrieval-started");
                CacheConf.CheckerHelp = getText(locale, "Checker-help");
                CacheConf.PleaseCheckTheConsole = getText(locale, "Please-check-the-console");
                CacheConf.YouDoNotHaveAccessToThisCommand = getText(locale, "You-do-not-have-access-to-this-command");
                CacheConf.UuidDataRetrievalStarted = getText(locale, "Uuid-data-retrieval-started");
                CacheConf.AddedToTheBlacklist = getText(locale, "Added-to-the-blacklist");
                CacheConf.AddedToTheBlacklistBecauseOfThem = getText(locale, "Added-to-the-blacklist-because-of-them");
                CacheConf.TheRetrievalOfTheUuidWasUnsuccessful = getText(locale, "The-retrieval-of-the-uuid-was-unsuccessful");
                CacheConf.RemovedToTheBlacklist = getText(locale, "Removed-to-the-blacklist");
                CacheConf.RemovedToTheBlacklistBecauseOfThem = getText(locale, "Removed-to-the-blacklist-because-of-them");
                CacheConf.UserIsNotOnTheBlacklist = getText(locale, "User-is-not-on-the-blacklist");
                CacheConf.YouEnteredTheCommandIncorrectly = getText(locale, "You-entered-the-command-incorrectly");
                CacheConf.UsernameCannotContainSpecialCharacters = getText(locale, "Username-cannot-contain-special-characters");
                CacheConf.UsernameCannotBeNullOrEmpty = getText(locale, "Username-cannot-be-null-or-empty");
                CacheConf.YourUsernameSizeIsInvalid = getText(locale, "Your-username-size-is-invalid");
                CacheConf.NoOneIsOnTheBlacklist = getText(locale, "No-one-is-on-the-blacklist");
                CacheConf.OnTheBlacklist = getText(locale, "On-the-blacklist");
                CacheConf.NoReason = getText(locale, "No-reason");
                CacheConf.AddressDataCleared = getText(locale, "Address-data-cleared");
                CacheConf.AddressNotFound = getText(locale, "Address-not-found");
                CacheConf.AddressLimiterDisabled = getText(locale, "Address-limiter-disabled");
                CacheConf.ReloadSuccessfully = getText(locale, "Reload-successfully");
                CacheConf.ReloadHelp = getText(locale, "Reload-help");
                CacheConf.AddressLimiterHelp = getText(locale, "Address-limiter-help");
                CacheConf.BlacklistDataRetrieval = getText(locale, "Blacklist-data-retrieval");
                CacheConf.BlacklistHelp = getText(locale, "Blacklist-help");
                CacheConf.UserCheckSuccessful = getText(locale, "User-check-successful");
                CacheConf.UserCheckUnsuccessful = getText(locale, "User-check-unsuccessful");
                CacheConf.CustomKick = getText(locale, "Custom-kick");
            }

            // customkick.yml is only created here from its bundled default, and this method reads
            // none of its keys.
            createConf("/customkick.yml", true);
        } catch (Exception ex) {
            // The plugin is shut down first, then Main.errorConsole runs, and the stack trace is
            // printed last.
            shutdownUtils.shutdown();
            main.errorConsole();
            ex.printStackTrace();
        }
    }
}
