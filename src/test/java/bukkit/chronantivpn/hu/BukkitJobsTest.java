/*
 * Each test starts a server in its own temporary folder, feeds it join, login, quit and command
 * lines, and waits for kick, chat or console output. Support.reset runs before each test, and the
 * server is shut down after each test that got as far as starting it.
 */
package bukkit.chronantivpn.hu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Bukkit half's jobs, through Main.onEnable on the stand-in server. */
class BukkitJobsTest {

    @TempDir
    Path folder;
    Bukkit bukkit;

    @BeforeEach
    void reset() {
        Support.reset();
    }

    @AfterEach
    void stop() {
        // bukkit stays null when the constructor threw, and then there is no server to stop.
        if (bukkit != null) {
            bukkit.server.shutdown();
        }
    }

    @Test
    void startCreatesFilesAndRegistersListenerAndCommandExecutors() throws Exception {
        bukkit = new Bukkit(folder);

        // These are the five files the first start must write; the name is the assertion message,
        // so a failure says which file is missing.
        for (String name : List.of("antivpn.yml", "locale/en.yml", "customkick.yml", "data/user.yml", "data/uuid.yml")) {
            assertTrue(bukkit.file(name).isFile(), name);
        }
        for (String command : List.of("chronantivpn", "blacklist", "addresslimiter", "checker")) {
            assertNotNull(bukkit.main.getCommand(command).getExecutor(), command);
        }
        // The join must end in an invalid-username kick, and isStopped shows the check did not
        // take the server down.
        bukkit.line("join ab 127.0.0.2");
        bukkit.awaitOutput("[kick ab] AntiVPN » Your username is invalid.");
        assertFalse(bukkit.server.isStopped());
    }

    @Test
    void joinCheckKicksAndBlacklistsAVpnAndLetsAnotherPlayerThrough() throws Exception {
        bukkit = new Bukkit(folder);
        Support.proxyCheck("127.0.0.5", "DE", "yes", "VPN");
        Support.proxyCheck("127.0.0.6", "HU", "no", "Residential");

        bukkit.line("join Alex 127.0.0.6");
        bukkit.line("join Eve 127.0.0.5");

        bukkit.awaitOutput("[kick Eve] AntiVPN » VPN and proxy connections are not allowed.");
        bukkit.awaitAnswer("blacklist check Eve", "User: Eve");
        // A kick that never comes cannot be awaited, so the test waits until Alex's address was
        // requested and then gives any kick one more second to appear.
        Support.await("the check of Alex", () -> !Support.requests("/proxycheck.io/v2/127.0.0.6").isEmpty());
        Support.pause(1000);
        assertFalse(Support.contains(bukkit.server.output, "[kick Alex]"));
        assertNotNull(bukkit.server.getPlayer("Alex"));
    }

    @Test
    void authMeHookChecksOncePerLoginUntilThePlayerQuits() throws Exception {
        bukkit = new Bukkit(folder, "AuthMe");

        // Joining alone does not record the address; only the login does.
        bukkit.line("join Alex 127.0.0.8");
        Support.pause(500);
        bukkit.awaitAnswer("addresslimiter list 127.0.0.8", "is not tracked");
        bukkit.line("login Alex");
        bukkit.awaitAnswer("addresslimiter list 127.0.0.8", "is used by: Alex");

        // After the clear, a second auth event in the same session does not check again, so the
        // address stays untracked.
        bukkit.line("addresslimiter clear 127.0.0.8");
        bukkit.line("register Alex");
        Support.pause(500);
        bukkit.awaitAnswer("addresslimiter list 127.0.0.8", "is not tracked");

        // A quit resets the once-per-login state, so the register after rejoining checks and
        // records the address again.
        bukkit.line("quit Alex");
        bukkit.line("join Alex 127.0.0.8");
        bukkit.line("register Alex");
        bukkit.awaitAnswer("addresslimiter list 127.0.0.8", "is used by: Alex");
    }

    @Test
    void nLoginHookChecksOnLoginInsteadOfJoin() throws Exception {
        bukkit = new Bukkit(folder, "nLogin");
        // Steve is blacklisted before joining; his join passes, and the kick with the blacklist
        // reason comes only on login.
        bukkit.line("blacklist add Steve 127.0.0.5 spam");
        bukkit.awaitAnswer("blacklist check Steve", "Reason: spam");

        bukkit.line("join Steve 127.0.0.5");
        Support.pause(500);
        assertFalse(Support.contains(bukkit.server.output, "[kick Steve]"));
        bukkit.line("login Steve");
        bukkit.awaitOutput("[kick Steve] AntiVPN » spam");
    }

    @Test
    void blacklistAddsChecksListsAndRemoves() throws Exception {
        bukkit = new Bukkit(folder);

        bukkit.line("blacklist add Steve 127.0.0.5 spam alt");
        bukkit.awaitOutput("[console] Steve (127.0.0.5) was added to the blacklist: spam alt");
        // The check answer holds the name, a UUID, the address and the full multi-word reason.
        bukkit.awaitAnswer("blacklist check Steve", "User: Steve UUID: 5627dd98-e6be-3c21-b8a8-e92344183641 Address: 127.0.0.5 Reason: spam alt");
        bukkit.awaitAnswer("blacklist list", "On the blacklist: Steve.");
        bukkit.line("blacklist remove Steve");
        bukkit.awaitOutput("[console] Steve was removed from the blacklist.");
        bukkit.awaitAnswer("blacklist check Steve", "Steve is not on the blacklist.");
    }

    @Test
    void addressLimiterListsAndClears() throws Exception {
        bukkit = new Bukkit(folder);

        bukkit.line("join Alex 127.0.0.6");
        // One join records the name under its address.
        bukkit.awaitAnswer("addresslimiter list 127.0.0.6", "Address 127.0.0.6 is used by: Alex");
        bukkit.line("addresslimiter clear 127.0.0.6");
        bukkit.awaitOutput("The data of 127.0.0.6 was cleared.");
        bukkit.awaitAnswer("addresslimiter list 127.0.0.6", "The address 127.0.0.6 is not tracked.");
    }

    @Test
    void checkerReportsTheAnswerAndThePorts() throws Exception {
        bukkit = new Bukkit(folder);
        Support.proxyCheck("127.0.0.5", "DE", "yes", "VPN");

        // Alex joins holding chronantivpn.checker, so he may run the command himself; the answer
        // reflects the DE, yes and VPN answer, and no open port is found.
        bukkit.line("join Alex 127.0.0.6 chronantivpn.checker");
        bukkit.line("as Alex checker 127.0.0.5");
        bukkit.awaitOutput("[to Alex] Address: 127.0.0.5 Status: ✔ Country blocked: ✘ (DE) Proxy: ✔ VPN: ✔ Open port: ✘");
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        Support.writeDefault(Bukkit.dataFolder(folder), "antivpn.yml", "Addresses: []", "Addresses: ['127.0.0.7']");
        bukkit = new Bukkit(folder);
        Path locale = bukkit.file("locale/en.yml").toPath();
        // Both files are changed on disk after start; the new reload message and the emptied list
        // show that each was read again.
        Files.writeString(locale, Files.readString(locale).replace("'&aAntiVPN v%version% reloaded.'", "'Reloaded v%version% from disk'"));
        Path settings = bukkit.file("antivpn.yml").toPath();
        Files.writeString(settings, Files.readString(settings).replace("Addresses: ['127.0.0.7']", "Addresses: []"));

        bukkit.line("chronantivpn reload");
        bukkit.awaitOutput("[console] Reloaded v1.0.0 from disk");
        // An address taken off the exception list is no longer exempt.
        assertEquals(List.of(), CacheConf.Exception);
    }

    @Test
    void customKickKicksWithTheReasonOfItsCheck() throws Exception {
        Support.writeCustomKick(Bukkit.dataFolder(folder));
        // Canned JSON answer under /custom/Steve with a result of bad, for the custom check that
        // writeCustomKick sets up.
        Support.answer("/custom/Steve", "application/json", "{\"result\":\"bad\"}");
        bukkit = new Bukkit(folder);

        bukkit.line("join Steve 127.0.0.5");
        bukkit.awaitOutput("[kick Steve] AntiVPN » Custom check failed for Steve");

        // The address's cached verdict kicks Bob, but not Alex, who holds the check's Permission.
        bukkit.line("join Alex 127.0.0.5 chronantivpn.bypass.custom");
        bukkit.line("join Bob 127.0.0.5");
        bukkit.awaitOutput("[kick Bob] AntiVPN » Custom check failed for Steve");
        // One second for a kick of Alex to appear before asserting that none did.
        Support.pause(1000);
        assertFalse(Support.contains(bukkit.server.output, "[kick Alex]"));
    }

    @Test
    void joinCheckReadsPastABlacklistEntryMissingAKey() throws Exception {
        Support.writeUserdataWithAnEntryMissingAKey(Bukkit.dataFolder(folder));
        bukkit = new Bukkit(folder);

        bukkit.line("join Eve 127.0.0.9");
        bukkit.awaitOutput("[kick Eve] AntiVPN » banned");
    }

    @Test
    void consoleFilterHidesTheKickLineAndLetsOtherLinesThrough() throws Exception {
        bukkit = new Bukkit(folder);

        bukkit.line("join Steve 127.0.0.5");
        // Adding Steve to the blacklist while he is online is expected to kick him.
        bukkit.line("blacklist add Steve 127.0.0.5 spam");
        bukkit.awaitOutput("[kick Steve] AntiVPN » spam");
        // The short wait lets any later lines reach the output before the checks.
        Support.pause(200);

        // The join line still shows, while no lost connection line reaches the output.
        assertTrue(Support.contains(bukkit.server.output, "[INFO] Steve joined the game"));
        assertFalse(Support.contains(bukkit.server.output, "lost connection"));
    }
}
