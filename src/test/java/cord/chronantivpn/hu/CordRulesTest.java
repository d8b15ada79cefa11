/*
 * Tests each rule of the join check on its own by calling the checkers of a started Bungee
 * directly instead of going through joins. Each test starts a new Bungee, which loads the default
 * settings. Tests then change CacheConf static fields in place to switch a rule on or off, and the
 * checkers see those changes at call time. answer builds the JSON shape that proxycheck.io gives
 * for one address, so parsing is tested without a fetch.
 */
package cord.chronantivpn.hu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cord.chronantivpn.hu.checker.AddressLimiterChecker;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that the join check of the BungeeCord half rests on, each on its own input. */
class CordRulesTest {

    @TempDir
    Path folder;
    Bungee bungee;

    @BeforeEach
    void start() throws Exception {
        bungee = new Bungee(folder, false);
    }

    @AfterEach
    void stop() {
        bungee.proxy.stop();
    }

    private static JsonObject answer(String proxy, String type) {
        return JsonParser.parseString("{\"status\":\"ok\",\"127.0.0.5\":{\"isocode\":\"DE\",\"proxy\":\"" + proxy
                + "\",\"type\":\"" + type + "\"}}").getAsJsonObject();
    }

    @Test
    void vpnProxyAndCountryAreReadFromTheAnswer() {
        VPNChecker checker = bungee.main.getVPNChecker();

        // proxy and type are read separately. Proxy "yes" with type "Business" is a proxy but not
        // a VPN, while type "VPN" counts as a VPN even with proxy "no".
        assertEquals("DE", checker.getIsoCode(answer("no", "Residential"), "127.0.0.5"));
        assertTrue(checker.checkUsePROXY(answer("yes", "Business"), "127.0.0.5"));
        assertFalse(checker.checkUseVPN(answer("yes", "Business"), "127.0.0.5"));
        assertTrue(checker.checkUseVPN(answer("no", "VPN"), "127.0.0.5"));
        assertTrue(checker.checkVPN(answer("no", "VPN"), "127.0.0.5"));
        assertFalse(checker.checkVPN(answer("no", "Residential"), "127.0.0.5"));
        assertFalse(checker.checkVPN(answer("yes", "VPN"), "127.0.0.6"));
    }

    @Test
    void countryWhitelistBlocksOnlyOtherCountriesWhileOn() {
        VPNChecker checker = bungee.main.getVPNChecker();
        // IsoCode acts as a whitelist. With the check on, DE is blocked but "hu" is not, so case
        // is ignored. With the check off, nothing is blocked.
        CacheConf.IsoCode = List.of("HU");

        CacheConf.IsoCodeCheck = true;
        assertTrue(checker.checkCOUNTRY("DE"));
        assertFalse(checker.checkCOUNTRY("hu"));
        CacheConf.IsoCodeCheck = false;
        assertFalse(checker.checkCOUNTRY("DE"));
    }

    @Test
    void exceptionListHoldsItsAddressesOnly() {
        // The address is removed at the end so that the shared static list holds no leftover.
        CacheConf.Exception.add("127.0.0.9");

        assertTrue(bungee.main.getVPNChecker().checkException("127.0.0.9"));
        assertFalse(bungee.main.getVPNChecker().checkException("127.0.0.10"));
        CacheConf.Exception.remove("127.0.0.9");
    }

    @Test
    void addressLimiterAllowsMaxCountNamesAndStopsTheNext() {
        AddressLimiterChecker limiter = bungee.main.getAddressLimiterChecker();
        // With MaxCount 2, Alex and Steve pass and a repeat of Alex does not count again. Eve, the
        // third name, is refused but still recorded, as getName lists all three. The names are
        // sorted since their stored order is not fixed.
        CacheConf.MaxCount = 2;

        assertFalse(limiter.checkAddressCount("127.0.0.7", "Alex"));
        assertFalse(limiter.checkAddressCount("127.0.0.7", "Steve"));
        assertFalse(limiter.checkAddressCount("127.0.0.7", "Alex"));
        assertTrue(limiter.checkAddressCount("127.0.0.7", "Eve"));
        assertEquals(List.of("Alex", "Eve", "Steve"), List.of(limiter.getName("127.0.0.7").split(", ")).stream().sorted().toList());

        // With the limiter switched off, a fourth name passes.
        CacheConf.AddressLimiterCheck = false;
        assertFalse(limiter.checkAddressCount("127.0.0.7", "Bob"));
    }

    @Test
    void addressChangeCountsOnlyWithTheSwitchOn() {
        IPChecker checker = bungee.main.getIPChecker();

        // With the switch off, no change counts. The first call after switching on is also false,
        // so the addresses seen while off are not compared against.
        CacheConf.SwitchAddress = false;
        assertFalse(checker.checkCHANGE("127.0.0.5", "Alex", "uuid-alex"));
        assertFalse(checker.checkCHANGE("127.0.0.6", "Alex", "uuid-alex"));
        CacheConf.SwitchAddress = true;
        assertFalse(checker.checkCHANGE("127.0.0.5", "Alex", "uuid-alex"));
        assertFalse(checker.checkCHANGE("127.0.0.5", "Alex", "uuid-alex"));
        assertTrue(checker.checkCHANGE("127.0.0.6", "Alex", "uuid-alex"));
    }

    @Test
    void countryChangeCountsOnlyWithTheSwitchOn() {
        VPNChecker checker = bungee.main.getVPNChecker();

        // The country change follows the same rule as the address change, keyed by UUID and gated
        // by SwitchIsocode.
        CacheConf.SwitchIsocode = false;
        assertFalse(checker.checkCHANGE("DE", "Alex", "uuid-alex"));
        assertFalse(checker.checkCHANGE("HU", "Alex", "uuid-alex"));
        CacheConf.SwitchIsocode = true;
        assertFalse(checker.checkCHANGE("DE", "Alex", "uuid-alex"));
        assertTrue(checker.checkCHANGE("HU", "Alex", "uuid-alex"));
    }

    @Test
    void onlyAnAddressLiteralIsResolved() {
        IPChecker checker = bungee.main.getIPChecker();

        // Only a numeric address literal counts as resolved. A hostname, even localhost, and
        // CacheConf.Unknown are reported as unresolved.
        assertTrue(checker.isUnresolved(null, "not-an-address", false, false));
        assertTrue(checker.isUnresolved(null, "localhost", false, false));
        assertTrue(checker.isUnresolved(null, CacheConf.Unknown, false, false));
        assertFalse(checker.isUnresolved(null, "127.0.0.1", false, false));
    }

    @Test
    void socketCheckFindsAListeningPortAndNotAClosedOne() throws Exception {
        // Port 0 picks a free port, and that port is the only one in allSockets, so the check
        // probes just the listening socket.
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CacheConf.allSockets = List.of(listening.getLocalPort());
            assertTrue(checkSocket("127.0.0.1"));
        }
        // After the socket closes, the same port refuses the connection, so the check must report
        // it closed.
        assertFalse(checkSocket("127.0.0.1"));
    }

    /**
     * The call's own result must be true, and the verdict arrives later through the callback,
     * possibly on another thread. The future waits up to ten seconds for it.
     */
    private boolean checkSocket(String address) throws Exception {
        CompletableFuture<Boolean> open = new CompletableFuture<>();
        assertTrue(bungee.main.getSocketFetcher().checkSocket(address, open::complete));
        return open.get(10, TimeUnit.SECONDS);
    }
}
