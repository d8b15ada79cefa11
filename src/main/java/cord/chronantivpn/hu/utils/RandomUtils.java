/*
 * Shared helpers for chat output, permission checks, error logging, argument joining and
 * disconnects. broadcast reaches only players who hold the notification permission or the plugin
 * wildcard. The error helpers can shut the plugin down through ShutdownUtils before logging.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class RandomUtils {

    private final Main main;
    private final ShutdownUtils shutdownUtils;

    public RandomUtils(Main main) {
        this.main = main;
        if (main == null
                || (shutdownUtils = main.getShutdownUtils()) == null) {
            throw new NullPointerException("RandomUtils class failed to load!");
        }
    }

    public void sendUser(CommandSender sender, String text) {
        sender.sendMessage(new TextComponent(text));
    }

    /**
     * Only online players are walked, so the console gets nothing here; callers that want a
     * console copy log it themselves.
     */
    public void broadcast(String text) {
        for (ProxiedPlayer online : main.getProxy().getPlayers()) {
            if (hasPermission(online, "chronantivpn.notification")) {
                sendUser(online, text);
            }
        }
    }

    /**
     * A sender passes with either the exact node or chronantivpn.*; the ProxiedPlayer overload
     * applies the same rule.
     */
    public boolean hasPermission(CommandSender user, String text) {
        return user.hasPermission(text) || user.hasPermission("chronantivpn.*");
    }

    public boolean hasPermission(ProxiedPlayer user, String text) {
        return user.hasPermission(text) || user.hasPermission("chronantivpn.*");
    }

    /**
     * Arguments from index 3 onward are joined with single spaces, so {a, b, c, too, many} gives
     * "too many". Fewer than four arguments, or an empty or null fourth one, gives NoReason. Empty
     * entries after the fourth still add a space.
     */
    public String getReason(String... split) {
        if (split.length <= 3 || split[3] == null || split[3].isEmpty()) {
            return CacheConf.NoReason;
        }
        StringBuilder reasons = new StringBuilder();
        for (int i = 3; i < split.length; i++) {
            reasons.append(split[i]).append(" ");
        }
        return reasons.toString().trim();
    }

    public String getSender(CommandSender sender) {
        return sender instanceof ProxiedPlayer ? sender.getName() : CacheConf.Console;
    }

    /**
     * §2 and §4 are the dark green and dark red colour codes for the tick and the cross.
     */
    public String getBoolean(Boolean check) {
        return check ? "§2✔" : "§4✘";
    }

    /**
     * Logs only when SendConsoleError is enabled. When the setting is off, the shutdown requested
     * by checkClose is skipped too.
     */
    public void sendConsoleError(String text, Exception ex, boolean checkClose) {
        if (CacheConf.SendConsoleError) {
            sendError(text, ex, checkClose);
        }
    }

    /**
     * Shutdown runs before the message and the stack trace are written.
     */
    public void sendError(String text, Exception ex, boolean checkClose) {
        if (checkClose) {
            shutdownUtils.shutdown();
        }
        ConsoleUtils.sendError(text);
        ex.printStackTrace();
    }

    public void sendConsoleError(String text, boolean checkClose) {
        if (CacheConf.SendConsoleError) {
            sendError(text, checkClose);
        }
    }

    public void sendError(String text, boolean checkClose) {
        if (checkClose) {
            shutdownUtils.shutdown();
        }
        ConsoleUtils.sendError(text);
    }

    /**
     * checkConsole sends to the console only; otherwise the text goes to the user, and a null user
     * drops it.
     */
    public void sendError(CommandSender user, String text, boolean checkConsole) {
        if (checkConsole) {
            ConsoleUtils.sendError(text);
        } else {
            checkSendUser(user, text);
        }
    }

    private void checkSendUser(CommandSender user, String text) {
        if (user != null) {
            sendUser(user, text);
        }
    }

    /**
     * Converts seconds to milliseconds, so 5 gives 5000; the int result overflows above 2147483
     * seconds.
     */
    public int getSeconds(int number) {
        return 1000 * number;
    }

    /**
     * A blank reason throws even when the user is gone, so every caller must pass text. The reason
     * is inserted into the CustomKick template.
     */
    public void disconnect(ProxiedPlayer user, String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            throw new NullPointerException("Kick reason cannot be null or empty!");
        }
        if (user != null && user.isConnected()) {
            user.disconnect(new TextComponent(CacheConf.CustomKick.replace("%reason%", reason)));
        }
    }
}
