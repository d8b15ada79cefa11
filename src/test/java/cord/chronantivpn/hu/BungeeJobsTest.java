/*
 * Drives the BungeeCord half end to end: each test starts a Bungee over a temporary folder, feeds
 * it console-style lines such as join, login, quit and command text, and checks what the proxy
 * prints, the files in the data folder and the requests that reach the local HTTP server of
 * Support. Support.reset before each test clears answers, recorded requests and console lines, so
 * assertions see only the current test. Answers and pre-written files must be in place before the
 * start, or before the line that triggers the fetch. CacheConf keeps its settings in static fields
 * that every test shares.
 */
package cord.chronantivpn.hu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The BungeeCord half's jobs, through Main.onEnable on the stand-in proxy. */
class BungeeJobsTest {

    /**
     * JUnit gives each test a new empty directory, so each start writes the default files again
     * unless the test writes one first.
     */
    @TempDir
    Path folder;
    /**
     * Each test sets this; it stays null only when a test fails before starting, which is why stop
     * checks for null.
     */
    Bungee bungee;

    @BeforeEach
    void reset() {
        Support.reset();
    }

    @AfterEach
    void stop() {
        if (bungee != null) {
            bungee.proxy.stop();
        }
    }

    @Test
    void startCreatesFilesFillsSettingsAndRegistersListenerAndCommands() throws Exception {
        // CacheConf fields are static and keep values from earlier tests in the same JVM. Setting
        // lists to empty and every other field to null lets the later assertNotNull loop prove
        // that this start filled each field.
        for (Field field : CacheConf.class.getFields()) {
            field.set(null, field.getType() == List.class ? new ArrayList<>() : null);
        }
        bungee = new Bungee(folder, false);

        // These are the files that a start must create in an empty data folder.
        for (String name : List.of("antivpn.yml", "locale/en.yml", "customkick.yml", "data/user.yml", "data/uuid.yml", "metrics.yml")) {
            assertTrue(bungee.file(name).isFile(), name);
        }
        for (Field field : CacheConf.class.getFields()) {
            // Run-task-error.Server-shutdown is a setting of the Bukkit half only.
            if (!field.getName().equals("ServerShutdown")) {
                assertNotNull(field.get(null), field.getName());
            }
        }
        // The expected values are those of the shipped defaults, since the folder started empty.
        assertEquals(3, CacheConf.MaxCount);
        assertEquals(5, CacheConf.DcNotification.length);
        assertTrue(CacheConf.CustomKick.contains("%reason%"));
        // Command names are sorted before the compare, so the order in which they were registered
        // does not matter.
        assertEquals(List.of("addresslimiter", "blacklist", "checker", "chronantivpn"), bungee.proxy.getPluginManager().getCommands()
                .stream().map(Map.Entry::getKey).sorted().collect(Collectors.toList()));

        // A kick on join proves that the listener was registered.
        bungee.line("join ab 127.0.0.2");
        bungee.awaitOutput("[kick ab] AntiVPN » Your username is invalid.");
    }

    @Test
    void joinCheckKicksAndBlacklistsAVpnAndLetsAnotherPlayerThrough() throws Exception {
        bungee = new Bungee(folder, false);
        // The answers are set before the joins because the join check fetches from proxycheck.io,
        // which Support sends to its local server.
        Support.proxyCheck("127.0.0.5", "DE", "yes", "VPN");
        Support.proxyCheck("127.0.0.6", "HU", "no", "Residential");

        bungee.line("join Alex 127.0.0.6");
        bungee.line("join Eve 127.0.0.5");

        bungee.awaitOutput("[kick Eve] AntiVPN » VPN and proxy connections are not allowed.");
        Support.await("Eve in user.yml", () -> read(bungee.file("data/user.yml")).contains("Eve:"));
        // Alex's check is confirmed by its request reaching the server. The one-second pause then
        // gives any late kick time to print before the test asserts that none did.
        Support.await("the check of Alex", () -> !Support.requests("/proxycheck.io/v2/127.0.0.6").isEmpty());
        Support.pause(1000);
        assertFalse(Support.contains(bungee.proxy.output, "[kick Alex]"));
        assertNotNull(bungee.proxy.getPlayer("Alex"));
    }

    @Test
    void nLoginHookChecksOncePerLoginUntilThePlayerLeaves() throws Exception {
        bungee = new Bungee(folder, true);

        bungee.line("join Alex 127.0.0.8");
        Support.pause(500);
        // awaitAnswer resends the command until the lines printed after it hold the text, so it
        // tolerates asynchronous work. Here the join alone must leave the address untracked until
        // the login.
        bungee.awaitAnswer("addresslimiter list 127.0.0.8", "is not tracked");
        bungee.line("login Alex");
        bungee.awaitAnswer("addresslimiter list 127.0.0.8", "is used by: Alex");

        // Clearing the address and then registering tests the once-per-login rule: the register
        // event in the same session must not track Alex again.
        bungee.line("addresslimiter clear 127.0.0.8");
        bungee.line("register Alex");
        Support.pause(500);
        bungee.awaitAnswer("addresslimiter list 127.0.0.8", "is not tracked");

        // Quitting ends the session, so the next login is checked again.
        bungee.line("quit Alex");
        bungee.line("join Alex 127.0.0.8");
        bungee.line("login Alex");
        bungee.awaitAnswer("addresslimiter list 127.0.0.8", "is used by: Alex");
    }

    @Test
    void blacklistAddsChecksListsAndRemoves() throws Exception {
        bungee = new Bungee(folder, false);

        // The reason is every word after the address, here "spam alt".
        bungee.line("blacklist add Steve 127.0.0.5 spam alt");
        bungee.awaitOutput("[console] Steve (127.0.0.5) was added to the blacklist: spam alt");
        bungee.awaitAnswer("blacklist check Steve", "User: Steve UUID: 5627dd98-e6be-3c21-b8a8-e92344183641 Address: 127.0.0.5 Reason: spam alt");
        bungee.awaitAnswer("blacklist list", "On the blacklist: Steve.");
        bungee.line("blacklist remove Steve");
        bungee.awaitOutput("[console] Steve was removed from the blacklist.");
        bungee.awaitAnswer("blacklist check Steve", "Steve is not on the blacklist.");
        bungee.awaitAnswer("blacklist list", "No one is on the blacklist.");
    }

    @Test
    void addressLimiterListsAndClears() throws Exception {
        bungee = new Bungee(folder, false);

        bungee.line("join Alex 127.0.0.6");
        bungee.awaitAnswer("addresslimiter list 127.0.0.6", "Address 127.0.0.6 is used by: Alex");
        bungee.line("addresslimiter clear 127.0.0.6");
        bungee.awaitOutput("The data of 127.0.0.6 was cleared.");
        bungee.awaitAnswer("addresslimiter list 127.0.0.6", "The address 127.0.0.6 is not tracked.");
    }

    @Test
    void checkerReportsTheAnswerAndThePorts() throws Exception {
        bungee = new Bungee(folder, false);
        Support.proxyCheck("127.0.0.5", "DE", "yes", "VPN");

        // The console is refused. The player holds chronantivpn.checker, given as the join line's
        // extra word, and "as Alex" runs the command for that player.
        bungee.line("checker 127.0.0.5");
        bungee.awaitOutput("[console] This command cannot be sent from the console.");
        bungee.line("join Alex 127.0.0.6 chronantivpn.checker");
        bungee.line("as Alex checker 127.0.0.5");
        // Proxy and VPN follow from the answer's proxy "yes" and type "VPN", and the country DE is
        // shown but not blocked under the default settings.
        bungee.awaitOutput("[to Alex] Address: 127.0.0.5 Status: ✔ Country blocked: ✘ (DE) Proxy: ✔ VPN: ✔ Open port: ✘");
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        Support.writeDefault(Bungee.dataFolder(folder), "antivpn.yml", "Addresses: []", "Addresses: ['127.0.0.7']");
        bungee = new Bungee(folder, false);
        Path locale = bungee.file("locale/en.yml").toPath();
        // Both files are edited on disk after the start. The new reload message proves that the
        // locale file was read again, with %version% filled in as 1.0.0.
        Files.writeString(locale, Files.readString(locale).replace("'&aAntiVPN v%version% reloaded.'", "'Reloaded v%version% from disk'"));
        Path settings = bungee.file("antivpn.yml").toPath();
        Files.writeString(settings, Files.readString(settings).replace("Addresses: ['127.0.0.7']", "Addresses: []"));

        bungee.line("chronantivpn reload");
        bungee.awaitOutput("[console] Reloaded v1.0.0 from disk");
        // An address taken off the exception list is no longer exempt.
        assertEquals(List.of(), CacheConf.Exception);
    }

    @Test
    void customKickKicksWithTheReasonOfItsCheck() throws Exception {
        // customkick.yml and the /custom/Steve answer are set before the start. "bad" is not on
        // the check's Json-Whitelist, so Steve is kicked.
        Support.writeCustomKick(Bungee.dataFolder(folder));
        Support.answer("/custom/Steve", "application/json", "{\"result\":\"bad\"}");
        bungee = new Bungee(folder, false);

        bungee.line("join Steve 127.0.0.5");
        bungee.awaitOutput("[kick Steve] AntiVPN » Custom check failed for Steve");
        // The verdict is cached right after the console line of the kick, on the fetch's thread.
        Support.awaitLine(Support.CONSOLE, "Steve (127.0.0.5) kick successful");

        // The address's cached verdict kicks Bob, but not Alex, who holds the check's Permission.
        bungee.line("join Alex 127.0.0.5 chronantivpn.bypass.custom");
        // Bob gets Steve's kick text because the verdict is cached by address, along with its
        // message.
        bungee.line("join Bob 127.0.0.5");
        bungee.awaitOutput("[kick Bob] AntiVPN » Custom check failed for Steve");
        // The pause gives a wrong kick of Alex time to print before the test asserts its absence.
        Support.pause(1000);
        assertFalse(Support.contains(bungee.proxy.output, "[kick Alex]"));
    }

    @Test
    void joinCheckReadsPastABlacklistEntryMissingAKey() throws Exception {
        Support.writeUserdataWithAnEntryMissingAKey(Bungee.dataFolder(folder));
        bungee = new Bungee(folder, false);

        bungee.line("join Eve 127.0.0.9");
        bungee.awaitOutput("[kick Eve] AntiVPN » banned");
    }

    @Test
    void aKickIsPostedToTheDiscordWebhook() throws Exception {
        // The webhook URL is written before the start so that the first load reads it.
        Support.writeDefault(Bungee.dataFolder(folder), "antivpn.yml", "Url: ''", "Url: '" + Support.url("/discord") + "'");
        Support.answer("/discord", "application/json", "");
        // The answer marks no proxy or VPN, so the blacklist is the only reason for the kick.
        Support.proxyCheck("127.0.0.5", "DE", "no", "Residential");
        bungee = new Bungee(folder, false);

        bungee.line("blacklist add Steve 127.0.0.5 spam");
        bungee.awaitAnswer("blacklist check Steve", "Reason: spam");
        bungee.line("join Steve 127.0.0.5");
        Support.await("the webhook post", () -> !Support.requests("/discord").isEmpty());

        Support.Request post = Support.requests("/discord").get(0);
        assertEquals("POST", post.method());
        JsonObject embed = JsonParser.parseString(post.body()).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
        assertEquals("AntiVPN", embed.get("title").getAsString());
        assertEquals("AntiVPN notification", embed.getAsJsonObject("footer").get("text").getAsString());
        JsonArray fields = embed.getAsJsonArray("fields");
        // These are the fields in order: the kick reason, the player, the address, the ISO code
        // from the answer, and the server name.
        String[][] expected = {{"Reason", "BLACKLIST"}, {"User", "Steve"}, {"Address", "127.0.0.5"}, {"Iso", "DE"}, {"Server", "Server"}};
        assertEquals(expected.length, fields.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], fields.get(i).getAsJsonObject().get("name").getAsString());
            assertEquals(expected[i][1], fields.get(i).getAsJsonObject().get("value").getAsString());
        }
    }

    @Test
    void aBlankWebhookUrlSendsNothing() throws Exception {
        bungee = new Bungee(folder, false);
        // The pause lets requests made during start-up arrive first, so the count covers only
        // sendDiscord.
        Support.pause(500);
        int before = Support.REQUESTS.size();

        bungee.main.getDiscordNotification().sendDiscord("VPN", "Steve", "127.0.0.5", "DE");

        Support.pause(500);
        assertEquals(before, Support.REQUESTS.size());
    }

    @Test
    void metricsKeepTheServerUuidAcrossStarts() throws Exception {
        bungee = new Bungee(folder, false);
        // The UUID written by the first start is read back from metrics.yml.
        String first = ConfigurationProvider.getProvider(YamlConfiguration.class).load(bungee.file("metrics.yml")).getString("serverUuid");
        bungee.proxy.stop();

        // A second start in the same folder must reuse the UUID instead of making a new one.
        bungee = new Bungee(folder, false);
        String second = ConfigurationProvider.getProvider(YamlConfiguration.class).load(bungee.file("metrics.yml")).getString("serverUuid");

        assertFalse(first.isEmpty());
        assertEquals(first, second);
    }

    @Test
    void updateCheckReportsTheNewVersionOfTheAnswer() throws Exception {
        Support.answer("/api.spigotmc.org/legacy/update.php", "text/plain", "v2.0.0");
        bungee = new Bungee(folder, false);

        Support.awaitLine(Support.CONSOLE, "New version: v2.0.0");
        assertTrue(Support.contains(Support.CONSOLE, "Current version: v1.0.0"));
        // The update check must be made exactly once per start.
        assertTrue(Support.requests("/api.spigotmc.org/legacy/update.php?resource=" + Main.RESOURCE_ID).size() == 1);
    }

    /**
     * Returns empty text when the file cannot be read yet, so Support.await keeps polling instead
     * of failing.
     */
    private static String read(java.io.File file) {
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException ex) {
            return "";
        }
    }
}
