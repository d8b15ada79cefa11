/*
 * Holds the plugin's settings and message texts as global static fields, which other code fills
 * and reads directly. UpdateChecker, for example, returns Unknown as its failure value. The lists
 * start empty and every other field is null until something assigns it. Nothing here is
 * synchronized, so writes from one thread and reads from another rely on ordering outside this
 * class.
 */
package mc.chronantivpn.hu.createconf;

import java.util.ArrayList;
import java.util.List;

public class CacheConf {

    public static List<String> Exception = new ArrayList<>();
    public static List<String> IsoCode = new ArrayList<>();
    public static List<Integer> allSockets = new ArrayList<>();

    public static String Locale;
    public static String Code;
    public static String Url;

    public static String Header;

    public static String Footer;

    /**
     * UpdateChecker returns this on each failure and compares replies with it using
     * equalsIgnoreCase.
     */
    public static String Unknown;
    public static String Server;
    public static String Console;

    public static String[] DcNotification;

    /**
     * These are wrapper types, so they are null until loaded, and unboxing one in a condition
     * before then throws NullPointerException.
     */
    public static Boolean Automatic, IsoCodeCheck, SwitchAddress, SwitchIsocode, AddressLimiterCheck, ServerShutdown, SetUseCaches, SendConsoleError;

    /**
     * Also wrappers: reading one as an int before it is assigned throws NullPointerException.
     */
    public static Integer MaxCount, SetConnectTimeout, SetReadTimeout, SetSocketTimeout;

    public static String FailedToRetrieveUuid, NullAddressDetected, FailedToDeceiveTheAddress, BlockedOnTheServerIsocode, BlockedOnTheServerVpn,
    ExcessiveConnectionsDetectedFromThisAddress, FailedToDeceiveTheIsocode, IncorrectUsername, AddressLimiterNotification, AntiVpnNotification,
    ConnectionUnsuccessful, YouCannotSendCommandsFromTheConsole, JsonDataRetrievalStarted,
    SocketDataRetrievalStarted, CheckerHelp, PleaseCheckTheConsole,
    YouDoNotHaveAccessToThisCommand, UuidDataRetrievalStarted, AddedToTheBlacklist, AddedToTheBlacklistBecauseOfThem, TheRetrievalOfTheUuidWasUnsuccessful,
    RemovedToTheBlacklist, RemovedToTheBlacklistBecauseOfThem, UserIsNotOnTheBlacklist,
    YouEnteredTheCommandIncorrectly, UsernameCannotContainSpecialCharacters,
    UsernameCannotBeNullOrEmpty, YourUsernameSizeIsInvalid, NoOneIsOnTheBlacklist,
    OnTheBlacklist, NoReason, AddressDataCleared, AddressNotFound,
    AddressLimiterDisabled, ReloadSuccessfully, ReloadHelp, AddressLimiterHelp, BlacklistDataRetrieval,
    BlacklistHelp, UserCheckSuccessful, UserCheckUnsuccessful, CustomKick;

}
