/*
 * startScheduler hands submit to the proxy scheduler, which on each run builds a fresh report with
 * getReport, gzips it into one POST to the data endpoint for the given platform, and prints a line
 * for a non-2xx answer or a failure only when logErrors is set. Nothing is kept between runs: each
 * one opens its own connection and reads the proxy's current state again.
 */
package mc.chronantivpn.hu.bstats;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import mc.chronantivpn.hu.utils.ConsoleUtils;

/**
 * Sends the anonymous usage report to bStats on a repeating asynchronous task.
 */
public class MetricsBase {

    /** The plugin's service id on bStats; it has to be set to the id bStats gives the plugin. */
    public static final int SERVICE_ID = 0;

    public static final String DATA_URL = "https://bStats.org/api/v2/data/";

    public void startScheduler(boolean enabled, boolean logErrors, Main main, String serverUuid, String platform) {
        if (!enabled)
            return;
        // First run five minutes after start, then every thirty minutes; with enabled false
        // nothing is scheduled at all.
        main.getProxy().getScheduler().schedule(main, () -> submit(logErrors, main, serverUuid, platform), 5, 30, TimeUnit.MINUTES);
    }

    private void submit(boolean logErrors, Main main, String serverUuid, String platform) {
        try {
            // The platform text is appended to DATA_URL as the last path segment.
            HttpURLConnection connection = (HttpURLConnection) new URL(DATA_URL + platform).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            // Closing the GZIP stream at the end of this block finishes the compressed data before
            // getResponseCode sends the request and waits for the answer.
            try (OutputStream stream = new GZIPOutputStream(connection.getOutputStream())) {
                stream.write(getReport(main, serverUuid).toString().getBytes(StandardCharsets.UTF_8));
            }
            int response = connection.getResponseCode();
            connection.disconnect();
            // Any code from 200 to 299 counts as success; for example 429 prints one error line,
            // and only when logErrors is on.
            if (logErrors && (response < 200 || response > 299))
                ConsoleUtils.sendError("&cError! &cbStats answered: &5" + response);
        } catch (IOException | RuntimeException ex) {
            // IOException and RuntimeException both end here, so a failed run ends in at most one
            // console line instead of leaving the scheduled task.
            if (logErrors)
                ConsoleUtils.sendError("&cError! &cFailed to send the bStats report: &5" + ex);
        }
    }

    /**
     * Shape: serverUUID, a service object with id, pluginVersion and an empty customCharts array,
     * then the proxy's player count, onlineMode as 1 or 0, its version, and JVM and OS figures
     * read at this call.
     */
    private JsonObject getReport(Main main, String serverUuid) {
        JsonObject service = new JsonObject();
        service.addProperty("id", SERVICE_ID);
        service.addProperty("pluginVersion", main.getDescription().getVersion());
        service.add("customCharts", new JsonArray());
        JsonObject report = new JsonObject();
        report.addProperty("serverUUID", serverUuid);
        report.add("service", service);
        report.addProperty("playerAmount", main.getProxy().getOnlineCount());
        report.addProperty("onlineMode", main.getProxy().getConfig().isOnlineMode() ? 1 : 0);
        report.addProperty("bungeecordVersion", main.getProxy().getVersion());
        report.addProperty("javaVersion", System.getProperty("java.version"));
        report.addProperty("osName", System.getProperty("os.name"));
        report.addProperty("osArch", System.getProperty("os.arch"));
        report.addProperty("osVersion", System.getProperty("os.version"));
        report.addProperty("coreCount", Runtime.getRuntime().availableProcessors());
        return report;
    }
}
