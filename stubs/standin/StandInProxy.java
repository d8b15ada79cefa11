/* Stand-in for a BungeeCord proxy, which no registry serves. It loads the jars of its plugins
 * folder with the API's own PluginManager and turns console lines into players, events and
 * commands; the members that the plugin and the PluginManager call do real work, the rest is a
 * plain stand-in. Offline mode; every player address must be a loopback address. */
package standin;

import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = user("CONSOLE", null, null, null);
    private final CountDownLatch stopped = new CountDownLatch(1);
    /** The one backend server that players are on. */
    private final ServerInfo lobby = (ServerInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServerInfo.class},
            (self, method, args) -> method.getName().equals("getName") ? "lobby" : defaultValue(method));
    /** Every line the proxy printed, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(this);
        }
        this.pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(new File("plugins"));
        proxy.pluginsFolder.mkdirs();
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        proxy.print("Stand-in proxy started: join, quit, login, register, as, stop, or a console command.");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        proxy.handleLine(line.trim());
                    } catch (RuntimeException ex) {
                        proxy.print("Cannot run '" + line + "': " + ex);
                    }
                }
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
            proxy.stop();
        });
        reader.setDaemon(true);
        reader.start();
        proxy.stopped.await();
        System.exit(0);
    }

    /** One console line, as described in the README. */
    public void handleLine(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "":
                return;
            case "join":
                join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
                return;
            case "quit":
                quit(words[1]);
                return;
            case "login":
                pluginManager.callEvent(new com.nickuc.login.api.event.bungee.auth.LoginEvent(players.get(words[1])));
                return;
            case "register":
                pluginManager.callEvent(new com.nickuc.login.api.event.bungee.auth.RegisterEvent(players.get(words[1])));
                return;
            case "as":
                command(players.get(words[1]), line.split("\\s+", 3)[2]);
                return;
            case "stop":
                stop();
                return;
            default:
                command(console, line);
        }
    }

    public ProxiedPlayer join(String name, String address, String... permissions) {
        InetAddress inet = InetAddresses.forString(address);
        if (!inet.isLoopbackAddress()) {
            throw new IllegalArgumentException("Only loopback addresses may join the stand-in: " + address);
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ProxiedPlayer player = (ProxiedPlayer) user(name, uuid, new InetSocketAddress(inet, 25565), new HashSet<>(Arrays.asList(permissions)));
        players.put(name, player);
        pluginManager.callEvent(new PostLoginEvent(player, lobby, (result, error) -> { }));
        return player;
    }

    public void quit(String name) {
        ProxiedPlayer player = players.remove(name);
        if (player != null) {
            pluginManager.callEvent(new ServerDisconnectEvent(player, lobby));
        }
    }

    public void command(CommandSender sender, String commandLine) {
        if (sender == null || !pluginManager.dispatchCommand(sender, commandLine)) {
            print("Unknown command or player: " + commandLine);
        }
    }

    public void print(String line) {
        String plain = line.replaceAll("§.", "");
        output.add(plain);
        System.out.println(plain);
    }

    /** A player, or the console when uuid is null; permissions null grants every permission. */
    private CommandSender user(String name, UUID uuid, InetSocketAddress address, Set<String> permissions) {
        boolean[] connected = {true};
        InvocationHandler handler = (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "getDisplayName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "isConnected":
                    return connected[0];
                case "hasPermission":
                    return permissions == null || permissions.contains((String) args[0]);
                case "getPermissions":
                    return permissions;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "sendMessage":
                case "sendMessages":
                    print((uuid == null ? "[console] " : "[to " + name + "] ") + text(args));
                    return null;
                case "disconnect":
                    if (connected[0]) {
                        connected[0] = false;
                        print("[kick " + name + "] " + text(args));
                        players.remove(name);
                        pluginManager.callEvent(new ServerDisconnectEvent((ProxiedPlayer) self, lobby));
                    }
                    return null;
                default:
                    return defaultValue(method);
            }
        };
        Class<?> type = uuid == null ? CommandSender.class : ProxiedPlayer.class;
        return (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static String text(Object[] args) {
        Object value = args.length == 1 ? args[0] : args;
        if (value instanceof BaseComponent) {
            return ((BaseComponent) value).toPlainText();
        }
        if (value instanceof BaseComponent[]) {
            return BaseComponent.toPlainText((BaseComponent[]) value);
        }
        return value instanceof Object[] ? String.join("\n", (String[]) value) : String.valueOf(value);
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == long.class) {
            return 0L;
        }
        return type == int.class ? (Object) 0 : null;
    }

    /** Runs tasks on threads of its own. */
    private class Scheduler implements TaskScheduler {

        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        private final AtomicInteger ids = new AtomicInteger();

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return new Task(owner, task, executor.schedule(guard(task), delay, unit));
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return new Task(owner, task, executor.scheduleAtFixedRate(guard(task), delay, period, unit));
        }

        private Runnable guard(Runnable task) {
            return () -> {
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    logger.warning("A task threw: " + ex);
                    ex.printStackTrace();
                }
            };
        }

        /**
         * Does nothing in this stub, unlike BungeeCord, where it cancels the task that has this
         * id.
         */
        @Override
        public void cancel(int id) {
        }

        @Override
        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        /**
         * Cancels nothing and always returns 0 in this stub, unlike BungeeCord, which cancels
         * every task the plugin owns and returns how many it cancelled.
         */
        @Override
        public int cancel(Plugin owner) {
            return 0;
        }

        @Override
        public Unsafe unsafe() {
            return null;
        }

        private class Task implements ScheduledTask {

            private final int id = ids.incrementAndGet();
            private final Plugin owner;
            private final Runnable task;
            private final ScheduledFuture<?> future;

            Task(Plugin owner, Runnable task, ScheduledFuture<?> future) {
                this.owner = owner;
                this.task = task;
                this.future = future;
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public Plugin getOwner() {
                return owner;
            }

            @Override
            public Runnable getTask() {
                return task;
            }

            @Override
            public void cancel() {
                future.cancel(false);
            }
        }
    }

    public boolean isStopped() {
        return stopped.getCount() == 0;
    }

    @Override
    public void stop() {
        stop("Proxy stopped");
    }

    @Override
    public synchronized void stop(String reason) {
        if (isStopped()) {
            return;
        }
        print("Stopping: " + reason);
        // Only calls onDisable and stops the scheduler here. BungeeCord also disconnects the
        // connected players with the reason, but in this stub they stay in the player map.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        scheduler.executor.shutdown();
        stopped.countDown();
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    /**
     * Gives the key followed by its arguments in brackets, unlike BungeeCord, which looks the key
     * up in its message bundle and formats the arguments into the text.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        return name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    /** Offline mode; no command is disabled or logged. */
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyConfig.class},
                (self, method, args) -> method.getName().equals("getDisabledCommands") ? List.of() : defaultValue(method));
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    // What follows is not used by the plugin: a plain stand-in.

    @Override
    public Map<String, ServerInfo> getServers() {
        return Map.of();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return null;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return null;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
    }

    @Override
    public void registerChannel(String channel) {
    }

    @Override
    public void unregisterChannel(String channel) {
    }

    @Override
    public Collection<String> getChannels() {
        return List.of();
    }

    @Override
    public String getGameVersion() {
        return "stand-in";
    }

    @Override
    public int getProtocolVersion() {
        return 0;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return null;
    }

    @Override
    public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted) {
        return null;
    }

    @Override
    public void broadcast(String message) {
        print(message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        print(BaseComponent.toPlainText(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        print(message.toPlainText());
    }

    /**
     * Always empty in this stub, unlike BungeeCord, which returns the connected players whose
     * names match the partial name.
     */
    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return List.of();
    }

    /**
     * Gives null in this stub, unlike BungeeCord, which returns a new Title to fill in and send.
     */
    @Override
    public Title createTitle() {
        return null;
    }

    @Override
    public Unsafe unsafe() {
        return null;
    }
}
