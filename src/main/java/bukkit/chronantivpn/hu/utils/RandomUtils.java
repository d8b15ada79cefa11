/*
 * Shared helpers for messaging, callbacks, errors and kicks. Messages go either inline or through
 * taskUtils onto the main thread, and broadcasts reach only online players holding the
 * notification or wildcard permission. Errors go to the console, optionally after asking the
 * server to shut down.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import java.util.Arrays;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The twin of the cord RandomUtils. A true checkSynchronously moves the work onto the main thread.
 */
public class RandomUtils {

    private final Main main;
    private final TaskUtils taskUtils;

    public RandomUtils(Main main) {
        this.main = main;
        if (main == null
                || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("RandomUtils class failed to load!");
        }
    }

    public void sendUser(CommandSender sender, String text, boolean checkSynchronously) {
        if (checkSynchronously) {
            taskUtils.runTaskSynchronously(() -> sender.sendMessage(text));
        } else {
            sender.sendMessage(text);
        }
    }

    public void broadcast(String text, boolean checkSynchronously) {
        for (Player online : main.getServer().getOnlinePlayers()) {
            if (hasPermission(online, "chronantivpn.notification")) {
                sendUser(online, text, checkSynchronously);
            }
        }
    }

    /**
     * The value is captured now; with the flag set the consumer runs later in a task, so the
     * caller returns before it does.
     */
    public <Value> void callback(Consumer<Value> consumer, Value value, boolean checkSynchronously) {
        if (checkSynchronously) {
            taskUtils.runTaskSynchronously(() -> consumer.accept(value));
        } else {
            consumer.accept(value);
        }
    }

    public boolean hasPermission(CommandSender user, String text) {
        return user.hasPermission(text) || user.hasPermission("chronantivpn.*");
    }

    /**
     * Joins the arguments from index 3 on with single spaces. Fewer than four arguments, or an
     * empty fourth one, gives NoReason.
     */
    public String getReason(String... split) {
        // Indices 0 to 2 are skipped, so for the arguments a, b, c, cheating, again the reason is
        // cheating again; only the ends are trimmed.
        if (split.length <= 3 || split[3] == null || split[3].isEmpty()) {
            return CacheConf.NoReason;
        }
        return String.join(" ", Arrays.copyOfRange(split, 3, split.length)).trim();
    }

    public String getSender(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : CacheConf.Console;
    }

    public String getBoolean(Boolean check) {
        // check must not be null, since it is unboxed.
        return check ? "§2✔" : "§4✘";
    }

    /**
     * Nothing is printed unless SendConsoleError is on.
     */
    public void sendConsoleError(String text, Exception ex, boolean checkClose) {
        if (CacheConf.SendConsoleError) {
            sendError(text, ex, checkClose);
        }
    }

    public void sendConsoleError(String text, boolean checkClose) {
        if (CacheConf.SendConsoleError) {
            sendError(text, checkClose);
        }
    }

    public void sendError(String text, Exception ex, boolean checkClose) {
        sendError(text, checkClose);
        ex.printStackTrace();
    }

    public void sendError(String text, boolean checkClose) {
        // The shutdown is requested before the message is printed, and the three-argument form
        // prints its stack trace after both.
        if (checkClose) {
            main.getServer().shutdown();
        }
        ConsoleUtils.sendError(text);
    }

    public void sendError(CommandSender user, String text, boolean checkConsole) {
        // With checkConsole the text goes only to the console, even when a user is given;
        // otherwise a null user gets nothing.
        if (checkConsole) {
            ConsoleUtils.sendError(text);
        } else if (user != null) {
            sendUser(user, text, false);
        }
    }

    public int getSeconds(int number) {
        // Turns seconds into milliseconds; a SetSocketTimeout of 3 gives the 3000 ms that
        // SocketFetcher passes to Socket.connect.
        return 1000 * number;
    }

    /**
     * A blank reason throws. The reason fills %reason% in the CustomKick template.
     */
    public void disconnect(Player user, String reason) {
        // This check runs before the online test, so a blank reason throws even for a player who
        // has already left.
        if (reason == null || reason.trim().isEmpty()) {
            throw new NullPointerException("Kick reason cannot be null or empty!");
        }
        if (user != null && user.isOnline()) {
            user.kickPlayer(CacheConf.CustomKick.replace("%reason%", reason));
        }
    }
}
