/*
 * Queries the proxycheck.io v2 API for an address and reads fields from the JSON reply.
 * getWebsiteUrl builds the request URL, and getJson serves a cached reply keyed by identifier plus
 * index before calling fetchJson. fetchJson chains getUrl, openConnection, isValidResponse and
 * readJsonResponse, and disconnects in a finally block. The Consumer overloads do the same work on
 * a TaskUtils async task and pass the result to RandomUtils.callback. getResult, checkJson,
 * checkResult and checkStatus pull values from a reply and compare them ignoring case, using
 * CacheConf.Unknown or a caller-given default when data is missing.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;

public class JsonFetcher {

    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    /**
     * Concurrent map because async tasks read and write it; entries stay valid until
     * CacheUtils.isExpiration reports true.
     */
    private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson;
    /**
     * Not final so readJsonResponse can recreate it if it is ever null.
     */
    private Gson gson;

    public JsonFetcher(final Main main) {
        if (main == null || ((randomUtils = main.getRandomUtils()) == null)
                || ((taskUtils = main.getTaskUtils()) == null))
            throw new NullPointerException("JsonFetcher class failed to load!");

        cacheJson = new ConcurrentHashMap<>();
        gson = new Gson();
    }

    public String getCode() {
        return CacheConf.Code;
    }

    /**
     * A null, empty or all-space CacheConf.Code leaves the key parameter out; otherwise it is
     * appended before the fixed asn and cur parameters.
     */
    public String getWebsiteUrl(final String address) {
        final String code = getCode();

        if (code == null || code.trim().isEmpty())
            return "https://proxycheck.io/v2/" + address + "?asn=1&cur=0";

        return "https://proxycheck.io/v2/" + address + "?key=" + code + "&asn=1&cur=0";
    }

    public boolean getJson(final String identifier, final int index, final String url,
                           final Consumer<JsonObject> consumer, final boolean checkSynchronously) {
        if (identifier == null || url == null)
            return false;

        taskUtils.runTaskAsynchronously(() -> {
            randomUtils.callback(consumer, getJson(identifier, index, url), checkSynchronously);
        });

        return true;
    }

    /**
     * The cache key joins identifier and index as text, so identifier "steve" with index 2 uses
     * "steve2". A fresh entry is returned without a request; a miss or an expired entry triggers a
     * fetch, and only a non-null result replaces the entry.
     */
    public JsonObject getJson(final String identifier, final int index, final String url) {
        final String identifierIndex = identifier + index;

        if (cacheJson.containsKey(identifierIndex) && !cacheJson.get(identifierIndex).isExpiration())
            return cacheJson.get(identifierIndex).getValue();

        final JsonObject fetch = fetchJson(url);

        if (fetch != null) {
            randomUtils.sendConsoleError("&8[&3»&8] &fJSON for value &b'" + identifier + "' &8(&5"
                    + index + "&8) &fretrieved and cached successfully!", false);

            cacheJson.put(identifierIndex, new CacheUtils<>(fetch));
        }

        return fetch;
    }

    public boolean fetchJson(final String url, final Consumer<JsonObject> consumer, final boolean checkSynchronously) {
        if (url == null)
            return false;

        taskUtils.runTaskAsynchronously(() -> {
            randomUtils.callback(consumer, fetchJson(url), checkSynchronously);

        });

        return true;
    }

    /**
     * Each step returns null on failure after logging, so the caller sees null for a bad URL, no
     * connection, a rejected response or unreadable JSON.
     */
    public JsonObject fetchJson(final String websiteUrl) {
        final URL url = getUrl(websiteUrl);

        if (url == null)
            return null;

        final HttpURLConnection connection = openConnection(url);

        if (connection == null)
            return null;

        // The finally block disconnects even when validation fails or reading returns early.
        try {
            if (!isValidResponse(connection))
                return null;

            return readJsonResponse(connection);
        } finally {
            closeConnection(connection);
        }

    }

    public URL getUrl(final String url) {
        if (url == null || url.trim().isEmpty()) {
            randomUtils.sendConsoleError("&cError! &cURL cannot be null or empty!", false);
            return null;
        }

        try {
            return new URL(url);
        } catch (final MalformedURLException ex) {
            randomUtils.sendConsoleError("&cError! &cInvalid URL format!", ex, false);
            return null;
        }

    }

    /**
     * Request settings are applied here, before any call that connects, since HttpURLConnection
     * rejects some of them once connected.
     */
    public HttpURLConnection openConnection(final URL url) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            if (connection == null)
                randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);

            setUrlConnection(connection);

            return connection;
        } catch (final IOException ex) {
            randomUtils.sendConsoleError("&cError! &cFailed to open connection!", ex, false);
            return null;
        }
    }

    /**
     * The content type is read first, which makes the connection; a reply that is not JSON fails
     * even with status 200. Only 200 is accepted; for example 429 is logged with its code and
     * rejected, and -1 means no valid HTTP status was read.
     */
    private boolean isValidResponse(final HttpURLConnection connection) {
        try {
            final String content = connection.getContentType();

            if (content == null || !content.contains("application/json")) {
                randomUtils.sendConsoleError("&cError! &cThe response is not JSON!", false);
                return false;
            }

            final int code = connection.getResponseCode();

            if (code <= -1) {
                randomUtils.sendConsoleError("&cError! &cInvalid HTTP response code!", false);
                return false;
            }

            if (code == 200)
                return true;

            randomUtils.sendConsoleError("&cError! &cUnexpected HTTP response code: &5" + code, false);
            return false;
        } catch (final IOException ex) {
            randomUtils.sendConsoleError("&cError! &cFailed to retrieve HTTP response!", ex, false);
            return false;
        }
    }

    /**
     * Nested try-with-resources closes the reader and then the stream on every path. Gson returns
     * null for an empty body, which is logged and passed on as null.
     */
    private JsonObject readJsonResponse(final HttpURLConnection connection) {
        try (final InputStream stream = connection.getInputStream()) {
            if (stream == null) {
                randomUtils.sendConsoleError("&cError! &cInput stream cannot be null!", false);
                return null;
            }

            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                if (gson == null) {
                    randomUtils.sendConsoleError("&cError! &cGson cannot be null!", false);
                    gson = new Gson();
                }

                final JsonObject json = gson.fromJson(reader, JsonObject.class);

                if (json == null)
                    randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);

                return json;
            } catch (final JsonSyntaxException | JsonIOException | IOException ex) {
                randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", ex, false);
                return null;
            }
        } catch (final IOException ex) {
            randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", ex, false);
            return null;
        }

    }

    /**
     * Each setting sits in its own try, so a failure in one is logged and the rest are still
     * applied. Timeouts come from CacheConf through RandomUtils.getSeconds, and a negative value
     * makes the setter throw IllegalArgumentException.
     */
    public void setUrlConnection(final HttpURLConnection connection) throws IOException {
        try {
            connection.setRequestMethod("GET");
        } catch (final ProtocolException | SecurityException ex) {
            randomUtils.sendConsoleError("&cError! &cGET calls are allowed from the website!", ex, false);
        }

        try {
            connection.setReadTimeout(randomUtils.getSeconds(CacheConf.SetReadTimeout));
            connection.setConnectTimeout(randomUtils.getSeconds(CacheConf.SetConnectTimeout));
        } catch (final IllegalArgumentException ex) {
            randomUtils.sendConsoleError("&cError! &cThe timeout value must be positive!", ex, false);
        }

        try {
            connection.setUseCaches(CacheConf.SetUseCaches);
        } catch (final IllegalStateException ex) {
            randomUtils.sendConsoleError("&cError! &cThe connection is established already!", ex, false);
        }
    }

    public void closeConnection(final HttpURLConnection connection) {
        if (connection != null)
            connection.disconnect();
        else
            randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
    }

    /**
     * Walks nested objects. For example ("a", "b") reads json["a"]["b"]. Any missing step gives
     * CacheConf.Unknown.
     */
    public String getResult(final JsonObject json, final String... values) {
        if (json == null || values == null || values.length == 0) {
            randomUtils.sendConsoleError("&cError! &cJSON cannot be null, and values cannot be null or empty!", false);
            return CacheConf.Unknown;
        }

        JsonObject currentJson = json;

        // Steps through every key but the last; each must name a nested object. For example ("a",
        // "b", "c") needs json["a"] and json["a"]["b"] to be objects.
        for (int i = 0; i < values.length - 1; i++) {
            final String value = values[i];

            if (!currentJson.has(value) || !currentJson.get(value).isJsonObject()) {
                randomUtils.sendConsoleError("&cError! &cJSON does not contain the value &5'" + value
                        + "' &cat index! &8(&5" + (i + 1) + "&8)", false);
                return CacheConf.Unknown;
            }

            currentJson = currentJson.getAsJsonObject(value);
        }

        // The last key is read with getAsString, so a number or boolean comes back as its text
        // form.
        final String finalValue = values[values.length - 1];

        if (currentJson.has(finalValue))
            return currentJson.get(finalValue).getAsString();
        else
            randomUtils.sendConsoleError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!", false);

        return CacheConf.Unknown;
    }

    /**
     * Yields defaultValue when initialValue is null or equals CacheConf.Unknown ignoring case;
     * otherwise compares ignoring case, so ("OK", "ok", false) gives true.
     */
    public boolean checkResult(final String initialValue, final String secondValue, final boolean defaultValue) {
        if (checkUnknown(initialValue, defaultValue))
            return defaultValue;

        return equals(initialValue, secondValue, defaultValue);
    }

    /**
     * Returns false when the value matches any check ignoring case, and true otherwise, including
     * for an empty jsonChecks. A null json or a missing path yields defaultValue.
     */
    public boolean checkJson(final JsonObject json, final String[] jsonPath,
                             final String[] jsonChecks, final boolean defaultValue) {
        if (json == null)
            return defaultValue;

        final String jsonValue = getResult(json, jsonPath);

        if (jsonValue.equalsIgnoreCase(CacheConf.Unknown))
            return defaultValue;

        for (final String jsonCheck : jsonChecks)
            if (jsonValue.equalsIgnoreCase(jsonCheck))
                return false;

        return true;
    }

    public boolean checkUnknown(final String initialValue, final boolean defaultValue) {
        return equals(initialValue, CacheConf.Unknown, defaultValue);
    }

    /**
     * A null on either side returns defaultValue instead of a comparison result.
     */
    private boolean equals(final String initialValue, final String secondValue, final boolean defaultValue) {
        if (initialValue == null || secondValue == null)
            return defaultValue;

        return initialValue.equalsIgnoreCase(secondValue);
    }

    /**
     * True only when the top-level status field equals "ok" ignoring case; a missing status comes
     * back as CacheConf.Unknown, and checkResult with default false then rejects it.
     */
    public boolean checkStatus(final JsonObject json) {
        if (json == null || !(checkResult(getResult(json, "status"), "ok", false))) {
            randomUtils.sendConsoleError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!", false);
            return false;
        }

        return true;
    }

}
