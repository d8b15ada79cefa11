/*
 * sendDiscord reads the webhook URL and builds the whole JSON body on the calling thread, so a
 * config reload after the call does not change what is sent; only post runs on the asynchronous
 * task. post turns the URL text into a connection through PlatformUtils, writes the body, checks
 * the status and always closes the connection. Failures end as error lines through PlatformUtils,
 * never as exceptions to the caller.
 */
package mc.chronantivpn.hu.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.PlatformUtils;

/**
 * Posts a kick to the Discord webhook of antivpn.yml, off the calling thread. A blank URL sends
 * nothing.
 */
public class DiscordNotification {

    private final PlatformUtils platformUtils;

    public DiscordNotification(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
        if (this.platformUtils == null)
            throw new NullPointerException("DiscordNotification class failed to load!");
    }

    public void sendDiscord(String mode, String name, String address, String iso) {
        final String webhookUrl = CacheConf.Url;
        if (webhookUrl == null || webhookUrl.trim().isEmpty())
            return;
        // The body is built before scheduling, so the posted values are the ones CacheConf held at
        // the moment of the kick.
        final String body = getBody(mode, name, address, iso);
        platformUtils.runTaskAsynchronously(() -> post(webhookUrl, body));
    }

    /**
     * Builds {"embeds":[{"title":Header,"footer":{"text":Footer},"fields":[...]}]} with five
     * inline fields; DcNotification must hold at least five names, as index i runs from 0 to 4.
     */
    private String getBody(String mode, String name, String address, String iso) {
        // Array position carries meaning: 0 Reason, 1 User, 2 Address, 3 Iso, 4 Server.
        String[] values = {mode, name, address, iso, CacheConf.Server};
        JsonArray fields = new JsonArray();
        for (int i = 0; i < values.length; i++) {
            JsonObject field = new JsonObject();
            // Field i takes its label from DcNotification[i] and its value from values[i], so the
            // fifth field labels CacheConf.Server.
            field.addProperty("name", CacheConf.DcNotification[i]);
            field.addProperty("value", values[i]);
            field.addProperty("inline", true);
            fields.add(field);
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", CacheConf.Footer);
        JsonObject embed = new JsonObject();
        embed.addProperty("title", CacheConf.Header);
        embed.add("footer", footer);
        embed.add("fields", fields);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject json = new JsonObject();
        json.add("embeds", embeds);
        return json.toString();
    }

    private void post(String webhookUrl, String body) {
        URL url = platformUtils.getUrl(webhookUrl);
        // A URL or connection PlatformUtils could not make ends the post here with nothing sent.
        if (url == null)
            return;
        HttpURLConnection connection = platformUtils.openConnection(url);
        if (connection == null)
            return;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int response = connection.getResponseCode();
            // Only a 2xx answer passes silently; for example a 404 from a deleted webhook prints
            // its code.
            if (response < 200 || response > 299)
                platformUtils.sendError("&cError! &cThe Discord webhook answered: &5" + response);
        } catch (IOException ex) {
            platformUtils.sendError("&cError! &cFailed to send the Discord webhook!", ex);
        } finally {
            // Runs on success, on a bad status and after an IOException alike.
            platformUtils.closeConnection(connection);
        }
    }
}
