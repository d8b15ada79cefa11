package cord.chronantivpn.hu.fetcher;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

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

/**
 * Fetches JSON over HTTP and caches each result under the identifier joined with the index.
 */
public class JsonFetcher {
    private final RandomUtils randomUtils;

    private final TaskUtils taskUtils;

    private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson;

    private Gson gson;

    public JsonFetcher(Main main) {
        if (main == null
                || (this.randomUtils = main.getRandomUtils()) == null
                || (this.taskUtils = main.getTaskUtils()) == null
        ) {
            throw new NullPointerException("JsonFetcher class failed to load!");
        }

        this.cacheJson = new ConcurrentHashMap<>();

        this.gson = new Gson();
    }

    //.. Returns the ProxyCheck API key from the config.
    //.. --------------------------------------------------------------------------------------------
    private String getCode() {
        return CacheConf.Code;
    }

    //.. Here, it creates the URL with the IP address, the web API code and the query options.
    //.. --------------------------------------------------------------------------------------------
    public String getWebsiteUrl(String address) {
        String code = this.getCode();
        if (code != null && !code.trim().isEmpty()) {
            return "https://proxycheck.io/v2/" + address + "?" + "key=" + code + "&asn=1&cur=0";
        } else {
            return "https://proxycheck.io/v2/" + address + "?" + "asn=1&cur=0";
        }
    }

    //.. These methods are used to fetch the JSON.
    //.. --------------------------------------------------------------------------------------------
    public boolean getJson(String identifier, int index, String url, Consumer<JsonObject> consumer) {
        //.. If one of the values is missing, then we fail.
        if ((identifier == null || url == null)) {
            return false;
        }
        // The consumer runs on the asynchronous task and may receive null.
        this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.getJson(identifier, index, url)));
        return true;
    }

    public JsonObject getJson(String identifier, int index, String url) {
        //.. Here, we combine the two values together to make the cache's ID.
        String identifierIndex = identifier + index;
        //.. Return the cached JSON if it has not expired yet.
        if (this.cacheJson.containsKey(identifierIndex) && !this.cacheJson.get(identifierIndex).isExpiration()) {
            return this.cacheJson.get(identifierIndex).getValue();
        } else {
            JsonObject fetchJson = this.fetchJson(url);
            // A failed fetch is not cached, so the next call tries again.
            if (fetchJson != null) {
                this.randomUtils.sendConsoleError("&8[&3»&8] &fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) &fretrieved and cached successfully!", false);
                this.cacheJson.put(identifierIndex, new CacheUtils<>(fetchJson));
            }
            return fetchJson;
        }
    }

    public boolean fetchJson(String url, Consumer<JsonObject> consumer) {
        //.. If the URL is missing, then we fail.
        if (url == null) {
            return false;
        }
        this.taskUtils.runTaskAsynchronously(() -> consumer.accept(this.fetchJson(url)));
        return true;
    }

    //.. These methods are used to fetch the JSON.
    //.. --------------------------------------------------------------------------------------------
    public JsonObject fetchJson(String websiteUrl) {
        URL url = this.getUrl(websiteUrl);
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = this.openConnection(url);
        if (connection == null) {
            return null;
        }
        try {
            // Content-Type is checked before the response code, so a non-JSON error page is
            // reported as "not JSON". Every return after the connection is opened passes through
            // the finally block, which disconnects.
            if (!this.isValidResponse(connection)) {
                return null;
            }
            return this.readJsonResponse(connection);
        } finally {
            this.closeConnection(connection);
        }
    }

    //.. These methods handle everything related to the connection.
    //.. --------------------------------------------------------------------------------------------
    public URL getUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            this.randomUtils.sendConsoleError("&cError! &cURL cannot be null or empty!", false);
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            this.randomUtils.sendConsoleError("&cError! &cInvalid URL format!", ex, false);
            return null;
        }
    }

    public HttpURLConnection openConnection(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection == null) {
                this.randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
            }
            //.. Set the timeouts and other advanced features.
            this.setUrlConnection(connection);
            return connection;
        } catch (IOException ex) {
            this.randomUtils.sendConsoleError("&cError! &cFailed to open connection!", ex, false);
            return null;
        }
    }

    private boolean isValidResponse(HttpURLConnection connection) {
        try {
            String content = connection.getContentType();
            // This is a substring match, so "application/json; charset=utf-8" passes.
            if (content == null || !content.contains("application/json")) {
                this.randomUtils.sendConsoleError("&cError! &cThe response is not JSON!", false);
                return false;
            }
            int code = connection.getResponseCode();
            // HttpURLConnection returns -1 when the response is not valid HTTP. Only 200 is
            // accepted; other 2xx codes are rejected.
            if (code <= -1) {
                this.randomUtils.sendConsoleError("&cError! &cInvalid HTTP response code!", false);
                return false;
            } else if (code != 200) {
                this.randomUtils.sendConsoleError("&cError! &cUnexpected HTTP response code: &5" + code, false);
                return false;
            }
            return true;
        } catch (IOException ex) {
            this.randomUtils.sendConsoleError("&cError! &cFailed to retrieve HTTP response!", ex, false);
            return false;
        }
    }

    //.. This method reads the JSON response of the connection.
    //.. --------------------------------------------------------------------------------------------
    private JsonObject readJsonResponse(HttpURLConnection connection) {
        try (InputStream stream = connection.getInputStream()) {
            if (stream == null) {
                this.randomUtils.sendConsoleError("&cError! &cInput stream cannot be null!", false);
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));) {
                if (this.gson == null) {
                    this.randomUtils.sendConsoleError("&cError! &cGson cannot be null!", false);
                    this.gson = new Gson();
                }
                // Gson returns null for empty input; that null is logged and passed on to the
                // caller.
                JsonObject json = this.gson.fromJson(reader, JsonObject.class);
                if (json == null) {
                    this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                }
                return json;
            } catch (JsonSyntaxException | JsonIOException | IOException ex) {
                this.randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", ex, false);
                return null;
            }
        } catch (IOException ex) {
            this.randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", ex, false);
            return null;
        }
    }

    //.. These methods handle everything else related to the connection.
    //.. --------------------------------------------------------------------------------------------
    public void setUrlConnection(HttpURLConnection connection) throws IOException {
        // Each setting is tried on its own, so one failure is logged and does not skip the others.
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException | SecurityException ex) {
            this.randomUtils.sendConsoleError("&cError! &cGET calls are allowed from the website!", ex, false);
        }
        try {
            //.. Here, we set how long to wait for the answer.
            connection.setReadTimeout(this.randomUtils.getSeconds(CacheConf.SetReadTimeout));
            connection.setConnectTimeout(this.randomUtils.getSeconds(CacheConf.SetConnectTimeout));
        } catch (IllegalArgumentException ex) {
            this.randomUtils.sendConsoleError("&cError! &cThe timeout value must be positive!", ex, false);
        }
        try {
            connection.setUseCaches(CacheConf.SetUseCaches);
        } catch (IllegalStateException ex) {
            this.randomUtils.sendConsoleError("&cError! &cThe connection is established already!", ex, false);
        }
    }

    public void closeConnection(HttpURLConnection connection) {
        //.. Close the connection.
        if (connection != null) {
            connection.disconnect();
        } else {
            this.randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
        }
    }

    //.. This method returns the text in the JSON.
    //.. --------------------------------------------------------------------------------------------
    public String getResult(JsonObject json, String... values) {
        if (json == null || values == null || values.length == 0) {
            this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null, and values cannot be null or empty!", false);
            return CacheConf.Unknown;
        }
        JsonObject currentJson = json;
        // All keys except the last must lead to nested objects. For example, ("a", "b") returns
        // json.a.b as a string.
        for (int i = 0; i < values.length - 1; i++) {
            String key = values[i];
            if (currentJson.has(key) && currentJson.get(key).isJsonObject()) {
                currentJson = currentJson.getAsJsonObject(key);
            } else {
                this.randomUtils.sendConsoleError("&cError! &cJSON does not contain the value &5'" + key + "' &cat index! &8(&5" + (i + 1) + "&8)", false);
                return CacheConf.Unknown;
            }
        }
        String finalKey = values[values.length - 1];
        if (currentJson.has(finalKey)) {
            return currentJson.get(finalKey).getAsString();
        } else {
            this.randomUtils.sendConsoleError("&cError! &cFinal value &5'" + finalKey + "' &cis not found!", false);
            return CacheConf.Unknown;
        }
    }

    //.. This method checks if the text in the JSON matches the given text.
    //.. --------------------------------------------------------------------------------------------
    public boolean checkResult(String initialValue, String secondValue, boolean defaultValue) {
        // A null initialValue, or one equal to Unknown ignoring case, yields defaultValue.
        if (this.checkUnknown(initialValue, defaultValue)) {
            return defaultValue;
        }
        return this.equals(initialValue, secondValue, defaultValue);
    }

    //.. This method checks the values in the JSON.
    //.. --------------------------------------------------------------------------------------------
    public boolean checkJson(JsonObject json, String[] jsonPath, String[] jsonChecks, boolean defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        String jsonValue = this.getResult(json, jsonPath);
        // A path that cannot be resolved gives defaultValue. Otherwise the result is false if the
        // value matches any check ignoring case, and true if none match or jsonChecks is empty.
        // For example, value "yes" with checks {"yes"} gives false.
        if (jsonValue.equalsIgnoreCase(CacheConf.Unknown)) {
            return defaultValue;
        }
        for (String jsonCheck : jsonChecks) {
            if (jsonValue.equalsIgnoreCase(jsonCheck)) {
                return false;
            }
        }
        return true;
    }

    //.. This method checks if the value of the getResult(); method is unknown.
    //.. --------------------------------------------------------------------------------------------
    public boolean checkUnknown(String initialValue, boolean defaultValue) {
        return this.equals(initialValue, CacheConf.Unknown, defaultValue);
    }

    //.. Compares two values ignoring case, or returns the default value if one of them is null.
    //.. --------------------------------------------------------------------------------------------
    private boolean equals(String initialValue, String secondValue, boolean defaultValue) {
        if (initialValue != null && secondValue != null) {
            return initialValue.equalsIgnoreCase(secondValue);
        }
        return defaultValue;
    }

    //.. This method checks if the status value is ok.
    //.. --------------------------------------------------------------------------------------------
    public boolean checkStatus(JsonObject json) {
        // A missing status resolves to Unknown and fails here. The comparison ignores case, so
        // "OK" also passes.
        if (json == null || !this.checkResult(this.getResult(json, "status"), "ok", false)) {
            this.randomUtils.sendConsoleError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!", false);
            return false;
        }
        return true;
    }
}
