/*
 * Reads metrics.yml from the plugin data folder and fills in any missing or wrongly typed
 * settings. It then starts the metrics scheduler with the enabled flag and server id from that
 * file.
 */
package cord.chronantivpn.hu.metrics;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Metrics {

    private final CreateConf createConf;

    public Metrics(Main main) {
        if (main == null
                || (createConf = main.getCreateConf()) == null) {
            throw new NullPointerException("Metrics class failed to load!");
        }
        String metricsPath = "/metrics.yml";
        File file = new File(main.getDataFolder(), metricsPath);
        // createConf is called first so that the load below finds a file to read.
        try {
            createConf.createConf(metricsPath, false);
            Configuration conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            boolean enabled = getBoolean(conf, metricsPath, "enabled", true);
            // A fresh random UUID is built on every start but is written only when the key is
            // absent or not a String, so an existing server id is kept.
            String serverUuid = getText(conf, metricsPath, "serverUuid", UUID.randomUUID().toString());
            new MetricsBase().startScheduler(enabled, false, main, serverUuid, "bungeecord");
        } catch (IOException e) {
            // Metrics are skipped silently if the config cannot be read
        }
    }

    private Boolean getBoolean(Configuration conf, String filePath, String text, Boolean defaultValue) {
        return getValue(conf, filePath, text, defaultValue, Boolean.class);
    }

    private String getText(Configuration conf, String filePath, String text, String defaultValue) {
        return getValue(conf, filePath, text, defaultValue, String.class);
    }

    /**
     * A key that is absent or holds the wrong type is replaced by the default, and the whole file
     * is saved right away. For example, enabled: "yes" is a String, not a Boolean, so it is
     * rewritten as true. The cast after this then sees a value of the requested type.
     */
    private <Value> Value getValue(Configuration conf, String filePath, String text, Value defaultValue, Class<Value> clazz) {
        if (!conf.contains(text) || !clazz.isInstance(conf.get(text))) {
            conf.set(text, defaultValue);
            createConf.saveConf(filePath, conf);
        }
        return clazz.cast(conf.get(text));
    }
}
