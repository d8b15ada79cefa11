/*
 * Wraps a StandInServer rooted at the folder's plugins directory together with the Main it
 * enables, and gives the tests short ways to type console lines, find files in the data folder and
 * wait for output.
 */
package bukkit.chronantivpn.hu;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import standin.StandInServer;
import testsupport.Support;

/** The stand-in server with the plugin of plugin.yml enabled, as the server starts it. */
final class Bukkit {

    final StandInServer server;
    final Main main;

    /**
     * otherPlugins names extra plugins handed to the server, such as AuthMe or nLogin in the
     * login-hook tests.
     */
    Bukkit(Path folder, String... otherPlugins) throws Exception {
        server = new StandInServer(folder.resolve("plugins").toFile(), List.of(otherPlugins));
        main = (Main) server.enable(Bukkit.class.getClassLoader());
    }

    /**
     * Static, so a test can write files into the data folder before the plugin starts.
     */
    static Path dataFolder(Path folder) {
        return folder.resolve("plugins").resolve("AntiVPN");
    }

    File file(String name) {
        return new File(main.getDataFolder(), name);
    }

    void line(String line) {
        server.handleLine(line);
    }

    void awaitOutput(String text) {
        Support.awaitLine(server.output, text);
    }

    void awaitAnswer(String line, String text) {
        Support.awaitAnswer(server.output, this::line, line, text);
    }
}
