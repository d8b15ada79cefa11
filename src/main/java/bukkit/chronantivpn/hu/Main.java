/*
 * Starts the Bukkit side of the plugin. onEnable builds each part once and stores it in a field,
 * passing this instance to each constructor, and parts read what they need back through the
 * getters. Constructors here throw NullPointerException when a needed getter still returns null,
 * so the order in onEnable must not change. Once the parts exist, it registers one join listener,
 * binds four commands and starts the update check.
 */
package bukkit.chronantivpn.hu;

import bukkit.chronantivpn.hu.authfixer.AuthMeFixer;
import bukkit.chronantivpn.hu.authfixer.NickucAuthFixer;
import bukkit.chronantivpn.hu.checker.AddressLimiterChecker;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.commands.AddressLimiterCommands;
import bukkit.chronantivpn.hu.commands.BlacklistCommands;
import bukkit.chronantivpn.hu.commands.DefaultCommands;
import bukkit.chronantivpn.hu.commands.IPCheckerCommands;
import bukkit.chronantivpn.hu.consolefilter.ConsoleFilter;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.SocketFetcher;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;
import bukkit.chronantivpn.hu.kick.CustomKickMethods;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.listener.AntiVPN;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import mc.chronantivpn.hu.checker.UpdateChecker;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's entry point on a Bukkit server. Each part pulls its dependencies from here in
 * its constructor, so they are built in dependency order.
 */
public class Main extends JavaPlugin {

    /** The plugin's resource id on Spigot, for the update check. */
    public static final int RESOURCE_ID = 0;

    /**
     * All null until onEnable assigns them; onEnable is the only place that writes these fields.
     */
    private RandomUtils randomUtils;
    private TaskUtils taskUtils;
    private CreateConf createConf;
    private CreateUserdata createUserdata;
    private JsonFetcher jsonFetcher;
    private SocketFetcher socketFetcher;
    private UuidFetcher uuidFetcher;
    private IPChecker ipChecker;
    private VPNChecker vpnChecker;
    private AddressLimiterChecker addressLimiterChecker;
    private DiscordNotification discordNotification;
    private CustomKickMethods customKickMethods;
    private KickMethods kickMethods;
    private ConsoleFilter consoleFilter;

    @Override
    public void onEnable() {
        // TaskUtils must come first: the RandomUtils constructor reads getTaskUtils and throws
        // when it is null, so swapping these two lines stops enabling.
        taskUtils = new TaskUtils(this);
        randomUtils = new RandomUtils(this);
        createConf = new CreateConf(this);
        createConf.checkValidConf();
        createUserdata = new CreateUserdata(this);
        createUserdata.createUserdata(true);
        createUserdata.createUserdata(false);
        jsonFetcher = new JsonFetcher(this);
        // UuidFetcher receives the server's online-mode flag as a value read once here.
        uuidFetcher = new UuidFetcher(this, getServer().getOnlineMode());
        // SocketFetcher and IPChecker need RandomUtils and TaskUtils, and VPNChecker needs
        // JsonFetcher, so these three can only be built below those parts.
        socketFetcher = new SocketFetcher(this);
        ipChecker = new IPChecker(this);
        vpnChecker = new VPNChecker(this);
        addressLimiterChecker = new AddressLimiterChecker(this);
        // Kept only in this local and shared by the webhook and the update check. The flag is true
        // here, where the BungeeCord entry point passes false.
        PlatformUtils platformUtils = new PlatformUtils(this, true);
        discordNotification = new DiscordNotification(platformUtils);
        customKickMethods = new CustomKickMethods(this);
        // Built last because its constructor reads ten parts, CustomKickMethods and
        // DiscordNotification among them, and throws if any is still null.
        kickMethods = new KickMethods(this);

        // Created only while still null, so running onEnable again on the same instance keeps the
        // existing filter.
        if (consoleFilter == null)
            consoleFilter = new ConsoleFilter();

        PluginManager pluginManager = getServer().getPluginManager();
        // Exactly one join listener is registered. AuthMe wins when both AuthMe and nLogin are
        // loaded, and AntiVPN is used only when neither is.
        if (pluginManager.getPlugin("AuthMe") != null)
            pluginManager.registerEvents(new AuthMeFixer(this), this);
        else if (pluginManager.getPlugin("nLogin") != null)
            pluginManager.registerEvents(new NickucAuthFixer(this), this);
        else
            pluginManager.registerEvents(new AntiVPN(this), this);
        // getCommand returns null for a name not declared in the plugin description, so each of
        // these four names must be declared there or setExecutor throws.
        getCommand("chronantivpn").setExecutor(new DefaultCommands(this));
        getCommand("blacklist").setExecutor(new BlacklistCommands(this));
        getCommand("addresslimiter").setExecutor(new AddressLimiterCommands(this));
        getCommand("checker").setExecutor(new IPCheckerCommands(this));

        new UpdateChecker(platformUtils).getVersionChecker(getDescription().getName(), RESOURCE_ID);
    }

    public void errorConsole() {
        ConsoleUtils.sendError("&cError! &c" + getDescription().getName() + " failed to load!");
        ConsoleUtils.sendError("&f &8» &fPlease check the console for the cause.");
    }

    /**
     * Each getter returns its field as is, which is null before onEnable has built that part.
     */
    public RandomUtils getRandomUtils() {
        return randomUtils;
    }

    public TaskUtils getTaskUtils() {
        return taskUtils;
    }

    public CreateConf getCreateConf() {
        return createConf;
    }

    public CreateUserdata getCreateUserdata() {
        return createUserdata;
    }

    public JsonFetcher getJsonFetcher() {
        return jsonFetcher;
    }

    public SocketFetcher getSocketFetcher() {
        return socketFetcher;
    }

    public UuidFetcher getUuidFetcher() {
        return uuidFetcher;
    }

    public IPChecker getIPChecker() {
        return ipChecker;
    }

    public VPNChecker getVPNChecker() {
        return vpnChecker;
    }

    public AddressLimiterChecker getAddressLimiterChecker() {
        return addressLimiterChecker;
    }

    public DiscordNotification getDiscordNotification() {
        return discordNotification;
    }

    public CustomKickMethods getCustomKickMethods() {
        return customKickMethods;
    }

    public KickMethods getKickMethods() {
        return kickMethods;
    }
}
