package mc.chronantivpn.hu.utils;

/**
 * Prints plugin lines on the console, with their colour codes turned into ANSI escapes.
 */
public class ConsoleUtils {

    private static final String RESET = "\u001B[0m";

    public static void sendInfo(String text) {
        System.out.println(ColorUtils.getConsoleColorCodes(text) + RESET);
    }

    public static void sendError(String text) {
        System.err.println(ColorUtils.getConsoleColorCodes(text) + RESET);
    }
}
