/* Stand-in for a Bukkit server, which no registry serves. It runs the plugin of plugin.yml on the
 * Bukkit API stand-in, turns console lines into players, events and commands, and logs through
 * log4j as a server does. Offline mode; one main thread for synchronous tasks, other threads for
 * asynchronous ones; every player address must be a loopback address. */
package standin;

import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final File pluginsFolder;
    private final Set<String> otherPlugins;
    private final Logger logger = LogManager.getLogger("Server");
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> daemon(task, "Server thread"));
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool(task -> daemon(task, "Async task"));
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    /** Every line the server printed, in order: its log after the log filters, and what players were sent. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(File pluginsFolder, Collection<String> otherPlugins) {
        this.pluginsFolder = pluginsFolder;
        this.otherPlugins = Set.copyOf(otherPlugins);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        LoggerConfig root = context.getConfiguration().getRootLogger();
        new ArrayList<>(root.getAppenders().keySet()).forEach(root::removeAppender);
        AbstractAppender console = new AbstractAppender("StandInConsole", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                print("[" + event.getLevel() + "] " + event.getMessage().getFormattedMessage());
            }
        };
        console.start();
        root.addAppender(console, Level.INFO, null);
        root.setLevel(Level.INFO);
        context.updateLoggers();
    }

    /** Arguments: the names of other plugins to count as loaded, such as AuthMe or nLogin. */
    public static void main(String[] args) throws Exception {
        File pluginsFolder = new File("plugins");
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            throw new IllegalStateException("No plugin jar in " + pluginsFolder.getAbsolutePath());
        }
        StandInServer server = new StandInServer(pluginsFolder, Arrays.asList(args));
        server.enable(new URLClassLoader(new URL[]{jars[0].toURI().toURL()}, StandInServer.class.getClassLoader()));
        server.print("Stand-in server started: join, quit, login, register, as, stop, or a console command.");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.handleLine(line.trim());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            server.shutdown();
        });
        reader.setDaemon(true);
        reader.start();
        server.stopped.await();
        System.exit(0);
    }

    /** Reads plugin.yml from the loader, creates its main class and enables it on the main thread. */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(stream);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        onMainThread(() -> {
            logger.info("Enabling " + description.getName() + " v" + description.getVersion());
            plugin.onEnable();
        });
        return plugin;
    }

    /** One console line, as described in the README, handled on the main thread. */
    public void handleLine(String line) {
        String[] words = line.split("\\s+");
        onMainThread(() -> {
            switch (words[0]) {
                case "":
                    return;
                case "join":
                    join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
                    return;
                case "quit":
                    quit(players.get(words[1]));
                    return;
                case "login":
                case "register":
                    callEvent(loginEvent(words[0], players.get(words[1])));
                    return;
                case "as":
                    command(players.get(words[1]), line.split("\\s+", 3)[2]);
                    return;
                case "stop":
                    shutdown();
                    return;
                default:
                    command(console, line);
            }
        });
    }

    private void join(String name, String address, String... permissions) {
        InetAddress inet = InetAddresses.forString(address);
        if (!inet.isLoopbackAddress()) {
            throw new IllegalArgumentException("Only loopback addresses may join the stand-in: " + address);
        }
        Player player = new User(name, new InetSocketAddress(inet, 25565), Set.of(permissions));
        players.put(name, player);
        logger.info(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        if (player != null && players.remove(player.getName()) != null) {
            callEvent(new PlayerQuitEvent(player));
        }
    }

    /** The event of whichever login plugin counts as loaded. */
    private Event loginEvent(String kind, Player player) {
        if (otherPlugins.contains("AuthMe")) {
            return kind.equals("login") ? new fr.xephi.authme.events.LoginEvent(player) : new fr.xephi.authme.events.RegisterEvent(player);
        }
        if (otherPlugins.contains("nLogin")) {
            return kind.equals("login") ? new com.nickuc.login.api.event.bukkit.auth.LoginEvent(player)
                    : new com.nickuc.login.api.event.bukkit.auth.RegisterEvent(player);
        }
        throw new IllegalStateException("No login plugin is loaded");
    }

    private void command(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        // Looks up only the exact command name from plugin.yml. Bukkit also matches aliases and
        // labels in any case, and checks the command's permission before it calls the executor.
        PluginCommand command = sender == null ? null : plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            print("Unknown command or player: " + commandLine);
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Hands the event to the @EventHandler methods of the registered listeners that take it. */
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            // Only public methods are found here, and they are called in the order reflection
            // lists them. Bukkit also finds non-public handler methods and calls handlers by their
            // event priority.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        logger.error("Could not pass " + event.getClass().getSimpleName() + " to " + listener, ex);
                    }
                }
            }
        }
    }

    public void print(String line) {
        String plain = line.replaceAll("§.", "");
        output.add(plain);
        System.out.println(plain);
    }

    private void onMainThread(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (Exception ex) {
            logger.error("Task failed", ex);
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    public boolean isStopped() {
        return stopped.getCount() == 0;
    }

    @Override
    public synchronized void shutdown() {
        if (isStopped()) {
            return;
        }
        logger.info("Stopping the server");
        if (plugin != null) {
            plugin.onDisable();
        }
        stopped.countDown();
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        mainThread.execute(guard(task));
    }

    @Override
    public void runTaskAsynchronously(Plugin owner, Runnable task) {
        asyncThreads.execute(guard(task));
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                logger.warn("A task threw an exception", ex);
            }
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    @Override
    public Plugin getPlugin(String name) {
        // Only names given as otherPlugins are found, each as a bare Plugin that knows just its
        // name. Unlike Bukkit, the plugin loaded from the jar is not found by its own name.
        return otherPlugins.contains(name) ? () -> name : null;
    }

    @Override
    public Player getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    /** A player of the stand-in. */
    private class User implements Player {

        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private final Set<String> permissions;
        private volatile boolean online = true;

        User(String name, InetSocketAddress address, Set<String> permissions) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.address = address;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the permissions listed at join count here. Bukkit also grants permissions to
            // operators and grants those whose declared default is true.
            return permissions.contains(permission);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean isOnline() {
            return online && players.get(name) == this;
        }

        @Override
        public void kickPlayer(String message) {
            // Only a quit event follows here, unlike Bukkit, where a kick first fires a
            // PlayerKickEvent that can change the message, before the quit event.
            online = false;
            print("[kick " + name + "] " + message);
            logger.info(name + " lost connection: " + message);
            quit(this);
        }
    }
}
