package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The web services of the tests: one HTTP server on 127.0.0.1 answers what a test sets, and every
 * https address (proxy-check, Mojang, Spigot, bStats) is sent to it as http://127.0.0.1/<host><path>.
 * Also records what is printed on the console.
 */
public final class Support {

    /** A request the server received: method, path with query, body. */
    public record Request(String method, String path, String body) {
    }

    private static final Map<String, String[]> ANSWERS = new ConcurrentHashMap<>();
    public static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> CONSOLE = Collections.synchronizedList(new ArrayList<>());
    private static final HttpServer SERVER;

    static {
        try {
            SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        SERVER.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            REQUESTS.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body));
            String[] answer = ANSWERS.get(exchange.getRequestURI().getPath());
            byte[] bytes = answer == null ? new byte[0] : answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : answer[0]);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        SERVER.setExecutor(Executors.newCachedThreadPool());
        SERVER.start();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL(url("/" + url.getHost() + url.getFile())).openConnection();
            }
        });
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                out.write(b);
                if (b == '\n') {
                    CONSOLE.add(line.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", ""));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    private Support() {
    }

    /** Answers GET and POST on the path (without its query). */
    public static void answer(String path, String contentType, String body) {
        ANSWERS.put(path, new String[]{contentType, body});
    }

    /** Answers the proxy-check API's question about the address. */
    public static void proxyCheck(String address, String isocode, String proxy, String type) {
        answer("/proxycheck.io/v2/" + address, "application/json",
                "{\"status\":\"ok\",\"" + address + "\":{\"isocode\":\"" + isocode + "\",\"proxy\":\"" + proxy
                        + "\",\"type\":\"" + type + "\"}}");
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + SERVER.getAddress().getPort() + path;
    }

    public static List<Request> requests(String pathPrefix) {
        synchronized (REQUESTS) {
            return REQUESTS.stream().filter(request -> request.path().startsWith(pathPrefix)).collect(Collectors.toList());
        }
    }

    public static void reset() {
        ANSWERS.clear();
        REQUESTS.clear();
        CONSOLE.clear();
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            pause(50);
        }
    }

    /** Waits until a line holding the text is in the list. */
    public static void awaitLine(List<String> lines, String text) {
        await("a line with '" + text + "' in " + lines, () -> contains(lines, text));
    }

    /** Sends the line again until the lines printed after it hold the text. */
    public static void awaitAnswer(List<String> output, Consumer<String> send, String line, String text) {
        await("'" + text + "' after " + line, () -> {
            int from = output.size();
            send.accept(line);
            pause(100);
            return contains(since(output, from), text);
        });
    }

    public static boolean contains(List<String> lines, String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** A copy of the lines from the index on. */
    public static List<String> since(List<String> lines, int from) {
        synchronized (lines) {
            return new ArrayList<>(lines.subList(from, lines.size()));
        }
    }

    /** A user.yml, before a start, holding Zed with no Address before Eve, blacklisted on 127.0.0.9 as "banned". */
    public static void writeUserdataWithAnEntryMissingAKey(Path dataFolder) throws IOException {
        Files.createDirectories(dataFolder.resolve("data"));
        Files.writeString(dataFolder.resolve("data/user.yml"), String.join("\n", "Zed:", "  Username: Zed",
                "  Uuid: 00000000-0000-3000-8000-000000000000", "  Reason: old", "Eve:", "  Username: Eve",
                "  Uuid: 00000000-0000-3000-8000-000000000001", "  Address: 127.0.0.9", "  Reason: banned"));
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes the shipped default file into the data folder with one text replaced, before a start. */
    public static void writeDefault(Path dataFolder, String name, String text, String replacement) throws IOException {
        String content;
        try (var stream = Support.class.getResourceAsStream("/" + name)) {
            content = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!content.contains(text)) {
            fail(name + " holds no " + text);
        }
        Path file = dataFolder.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content.replace(text, replacement));
    }

    /**
     * A customkick.yml, before a start, whose one check kicks when /custom/<name> answers a result other than clean;
     * holders of chronantivpn.bypass.custom skip it.
     */
    public static void writeCustomKick(Path dataFolder) throws IOException {
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("customkick.yml"), String.join("\n", "Enabled: true", "CustomKick:", "  local:",
                "    Url: '" + url("/custom/%name%") + "'", "    checks:", "      '1':",
                "        Json-Path: ['result']", "        Json-Whitelist: ['clean']", "        Kick: 'Custom check failed for %name%'",
                "        Permission: 'chronantivpn.bypass.custom'"));
    }
}
