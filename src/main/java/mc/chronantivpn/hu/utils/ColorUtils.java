/*
 * Translates colour codes for two outputs. Chat text goes through BungeeCord ChatColor, which
 * turns '&' codes into section-sign codes. Console text has both § and & codes 0-9 and a-f
 * replaced by ANSI escape sequences.
 */
package mc.chronantivpn.hu.utils;

import net.md_5.bungee.api.ChatColor;

public class ColorUtils {

    /**
     * ChatColor only converts '&' when a valid code character follows, so "&cHi" becomes "§cHi"
     * while "&zHi" stays unchanged.
     */
    public static String getTranslateAlternateColorCodes(String msg){
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * Matching is case-sensitive, so "&C" and format codes such as "&l" stay as text. The order of
     * replacements does not matter, because each result starts with ESC rather than & or §. For
     * example, "&aOK" becomes ESC[92mOK. No reset sequence is appended.
     */
    public static String getConsoleColorCodes(String message) {
        return message.replace("§0", "\u001B[30m")
                .replace("§1", "\u001B[34m")
                .replace("§2", "\u001B[32m")
                .replace("§3", "\u001B[36m")
                .replace("§4", "\u001B[31m")
                .replace("§5", "\u001B[35m")
                .replace("§6", "\u001B[33m")
                .replace("§7", "\u001B[37m")
                .replace("§8", "\u001B[90m")
                .replace("§9", "\u001B[94m")
                .replace("§a", "\u001B[92m")
                .replace("§b", "\u001B[96m")
                .replace("§c", "\u001B[91m")
                .replace("§d", "\u001B[95m")
                .replace("§e", "\u001B[93m")
                .replace("§f", "\u001B[97m")
                .replace("&0", "\u001B[30m")
                .replace("&1", "\u001B[34m")
                .replace("&2", "\u001B[32m")
                .replace("&3", "\u001B[36m")
                .replace("&4", "\u001B[31m")
                .replace("&5", "\u001B[35m")
                .replace("&6", "\u001B[33m")
                .replace("&7", "\u001B[37m")
                .replace("&8", "\u001B[90m")
                .replace("&9", "\u001B[94m")
                .replace("&a", "\u001B[92m")
                .replace("&b", "\u001B[96m")
                .replace("&c", "\u001B[91m")
                .replace("&d", "\u001B[95m")
                .replace("&e", "\u001B[93m")
                .replace("&f", "\u001B[97m");
    }

}
