/*
 * Starts the BungeeCord side of the plugin. Each part is stored in a field and offered through a
 * getter, as on the Bukkit entry point. The differences from Bukkit are these. ShutdownUtils is
 * built first and has its own getter, and RandomUtils is built before TaskUtils. No console filter
 * is created, and only nLogin selects a replacement listener. Commands are registered as objects
 * carrying their names, and Metrics starts before the update check.
 */
package cord.chronantivpn.hu;

import cord.chronantivpn.hu.authfixer.NickucAuthFixer;
import cord.chronantivpn.hu.checker.AddressLimiterChecker;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;
import cord.chronantivpn.hu.commands.AddressLimiterCommands;
import cord.chronantivpn.hu.commands.BlacklistCommands;
import cord.chronantivpn.hu.commands.DefaultCommands;
import cord.chronantivpn.hu.commands.IPCheckerCommands;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.fetcher.SocketFetcher;
import cord.chronantivpn.hu.fetcher.UuidFetcher;
import cord.chronantivpn.hu.kick.CustomKickMethods;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.listener.AntiVPN;
import cord.chronantivpn.hu.metrics.Metrics;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import mc.chronantivpn.hu.checker.UpdateChecker;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * The plugin's entry point on a BungeeCord proxy. Each part pulls its dependencies from here in
 * its constructor, so they are built in dependency order.
 */
public class Main extends Plugin {

    /** The plugin's resource id on Spigot, for the update check. */
    public static final int RESOURCE_ID = 0;

    private ShutdownUtils shutdownUtils;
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

    @Override
    public void onEnable() {
        // Built before everything else, so getShutdownUtils is already set for every later
        // constructor.
        shutdownUtils = new ShutdownUtils(this);
        // getTaskUtils still returns null while RandomUtils is constructed here, since TaskUtils
        // is built on the next line.
        randomUtils = new RandomUtils(this);
        taskUtils = new TaskUtils(this);
        createConf = new CreateConf(this);
        createConf.checkValidConf();
        createUserdata = new CreateUserdata(this);
        createUserdata.createUserdata(true);
        createUserdata.createUserdata(false);
        jsonFetcher = new JsonFetcher(this);
        // The online-mode setting comes from the proxy's own configuration, read once here.
        uuidFetcher = new UuidFetcher(this, getProxy().getConfig().isOnlineMode());
        socketFetcher = new SocketFetcher(this);
        ipChecker = new IPChecker(this);
        vpnChecker = new VPNChecker(this);
        addressLimiterChecker = new AddressLimiterChecker(this);
        // False here, where the Bukkit entry point passes true.
        PlatformUtils platformUtils = new PlatformUtils(this, false);
        discordNotification = new DiscordNotification(platformUtils);
        customKickMethods = new CustomKickMethods(this);
        // Built last of the parts, before any listener or command is registered.
        kickMethods = new KickMethods(this);

        PluginManager pluginManager = getProxy().getPluginManager();
        // Only one join listener is registered: the nLogin fixer when nLogin is loaded, otherwise
        // AntiVPN. There is no AuthMe branch on the proxy.
        if (pluginManager.getPlugin("nLogin") != null)
            pluginManager.registerListener(this, new NickucAuthFixer(this));
        else
            pluginManager.registerListener(this, new AntiVPN(this));
        // Each command object is given its name directly. Nothing here reads a plugin-description
        // entry, unlike getCommand on Bukkit.
        pluginManager.registerCommand(this, new DefaultCommands(this, "chronantivpn"));
        pluginManager.registerCommand(this, new BlacklistCommands(this, "blacklist"));
        pluginManager.registerCommand(this, new AddressLimiterCommands(this, "addresslimiter"));
        pluginManager.registerCommand(this, new IPCheckerCommands(this, "checker"));

        // The Metrics instance is not stored anywhere.
        new Metrics(this);
        new UpdateChecker(platformUtils).getVersionChecker(getDescription().getName(), RESOURCE_ID);
    }

    /**
     * Logs two error lines naming the plugin from its description. It stops nothing by itself.
     */
    public void errorConsole() {
        ConsoleUtils.sendError("&cError! &c" + getDescription().getName() + " failed to load!");
        ConsoleUtils.sendError("&f &8» &fPlease check the console for the cause.");
    }

    /**
     * Each getter returns null for any part that onEnable has not built yet.
     */
    public ShutdownUtils getShutdownUtils() {
        return shutdownUtils;
    }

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
