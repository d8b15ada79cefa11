/*
 * Builds a StandInProxy in the temporary folder and, on request, makes nLogin look loaded. It then
 * sets Main up as the PluginManager would and calls onEnable, so the tests can type console lines
 * and await output as they do with the Bukkit helper.
 */
package cord.chronantivpn.hu;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

import standin.StandInProxy;
import testsupport.Support;

/**
 * The stand-in proxy with the plugin enabled through Main.onEnable. Plugin() accepts only the
 * PluginClassloader, so the test allocates Main without a constructor and hands it the proxy and
 * its description the way the PluginManager does.
 */
final class Bungee {

    final StandInProxy proxy;
    final Main main;

    Bungee(Path folder, boolean nLogin) throws Exception {
        proxy = new StandInProxy(folder.resolve("plugins").toFile());
        // An object with no constructor run, put under the name nLogin in the manager's private
        // plugins map, is what a lookup by that name finds; none of its fields are set.
        if (nLogin) {
            plugins(proxy.getPluginManager()).put("nLogin", allocate(Plugin.class));
        }
        main = allocate(Main.class);
        // The description gives the name, the version 1.0.0 that messages show, and Main as the
        // main class.
        PluginDescription description = new PluginDescription();
        description.setName("AntiVPN");
        description.setVersion("1.0.0");
        description.setMain(Main.class.getName());
        // Plugin.init is not public, so reflection opens it; it stores the proxy and description
        // that getProxy and getDescription return, and it has to run before onEnable uses them.
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(main, proxy, description);
        main.onEnable();
    }

    static Path dataFolder(Path folder) {
        return folder.resolve("plugins").resolve("AntiVPN");
    }

    File file(String name) {
        return new File(main.getDataFolder(), name);
    }

    void line(String line) {
        proxy.handleLine(line);
    }

    void awaitOutput(String text) {
        Support.awaitLine(proxy.output, text);
    }

    void awaitAnswer(String line, String text) {
        Support.awaitAnswer(proxy.output, this::line, line, text);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Plugin> plugins(PluginManager pluginManager) throws Exception {
        // Reads PluginManager's private plugins field; puts into the returned map change the
        // manager's own map, since it is the same object.
        Field plugins = PluginManager.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        return (Map<String, Plugin>) plugins.get(pluginManager);
    }

    /**
     * allocateInstance creates the object with every field at its default value and runs no
     * constructor or field initializer.
     */
    private static <T> T allocate(Class<T> type) throws Exception {
        Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeType.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return type.cast(unsafeType.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), type));
    }
}
