package bukkit.chronantivpn.hu.checker;

import com.google.gson.JsonObject;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.createconf.CacheConf;

/**
 * Reads the proxy-check answer, {"status":"ok","<address>":{"isocode":..,"proxy":..,"type":..}}.
 */
public class VPNChecker {

    private final JsonFetcher jsonFetcher;
    // The first country code each player joined from, by UUID.
    private final Map<String, String> firstIsoCodes = new ConcurrentHashMap<>();

    public VPNChecker(Main main) {
        if (main == null
                || (jsonFetcher = main.getJsonFetcher()) == null) {
            throw new NullPointerException("VPNChecker class failed to load!");
        }
    }

    public String getIsoCode(JsonObject json, String address) {
        return jsonFetcher.getResult(json, address, "isocode");
    }

    public boolean checkUsePROXY(JsonObject json, String address) {
        return jsonFetcher.checkResult(jsonFetcher.getResult(json, address, "proxy"), "yes", false);
    }

    public boolean checkUseVPN(JsonObject json, String address) {
        return jsonFetcher.checkResult(jsonFetcher.getResult(json, address, "type"), "VPN", false);
    }

    public boolean checkVPN(JsonObject json, String address) {
        return checkUsePROXY(json, address) || checkUseVPN(json, address);
    }

    /**
     * With the whitelist on, true for a country code that it does not hold.
     */
    public boolean checkCOUNTRY(String iso) {
        return CacheConf.IsoCodeCheck && CacheConf.IsoCode.stream().noneMatch(code -> code.equalsIgnoreCase(iso));
    }

    public boolean checkException(String address) {
        return CacheConf.Exception.contains(address);
    }

    /**
     * With the switch on, true when the player joins from another country than the first one.
     */
    public boolean checkCHANGE(String iso, String name, String uuid) {
        if (!CacheConf.SwitchIsocode) {
            return false;
        }
        String first = firstIsoCodes.putIfAbsent(uuid, iso);
        return first != null && !first.equalsIgnoreCase(iso);
    }
}
